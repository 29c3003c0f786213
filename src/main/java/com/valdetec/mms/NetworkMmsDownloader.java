package com.valdetec.mms;

import com.valdetec.api.request.QueryStringBuilder;
import com.valdetec.app.Account;
import com.valdetec.mms.dto.MmsPart;
import com.valdetec.util.HttpUtil;
import com.valdetec.util.StringUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads part data from the URL stored in the part's resource name, authenticated with the
 * account's session key.
 */
public class NetworkMmsDownloader implements MmsPartDataResolver {
    private final Account account;

    public NetworkMmsDownloader(Account account) {
        this.account = account;
    }

    @Override
    public InputStream getStream(MmsPart part) throws Exception {
        String sessionKey = account.getSessionKey();
        // A missing session key throws a checked Exception, whereas a missing URL throws
        // RuntimeException.
        if (StringUtil.isNullOrEmpty(sessionKey)) {
            throw new Exception("SessionKey required to continue");
        }
        String url = part.getResourceName();
        if (StringUtil.isNullOrEmpty(url)) {
            throw new RuntimeException("The url is missing!");
        }

        final Map<String, Object> params = new HashMap<String, Object>();
        // The session key is sent as the "session" query parameter appended to the part URL.
        params.put("session", sessionKey);

        return HttpUtil.downloadStream(QueryStringBuilder.getUrl(url, params));
    }
}

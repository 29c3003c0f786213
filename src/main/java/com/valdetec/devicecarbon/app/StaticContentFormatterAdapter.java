package com.valdetec.devicecarbon.app;

import com.valdetec.format.Formatter;
import com.valdetec.format.FormatterAdapterBase;
import com.valdetec.util.DataConversionException;
import com.valdetec.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class StaticContentFormatterAdapter extends FormatterAdapterBase<String> {

    private Map<String,String> cacheMap;
    private Formatter<String> formatter;

    public StaticContentFormatterAdapter(Formatter<String> delegate) {
        super(delegate);
        this.formatter = delegate;
        cacheMap = new HashMap<String, String>();
    }

    @Override
    public String format(String input) throws DataConversionException {

        if (StringUtil.isNullOrEmpty(input)) {
            return null;
        }

        try {
            if (cacheMap.containsKey(input)) {
                return cacheMap.get(input);
            }
            else {
                cacheMap.put(input, formatter.format(input));
                return cacheMap.get(input);
            }
        }
        catch (Exception e) {
            throw new DataConversionException("Error formatting input", e);
        }
    }
}

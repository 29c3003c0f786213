package com.valdetec.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valdetec.api.dto.Contact;
import com.valdetec.important.schedulers.TimerScheduler;
import com.valdetec.stubs.StubApiServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The client built by AndroidValdetecClientFactory.newInstance against the stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public class ValdetecClientTest {

    @Test
    public void signsUpThenMakesSessionCalls() throws Exception {
        StubApiServer server = ApiServerSupport.server();
        ValdetecClient anonymous = client(null);

        String requestCode = anonymous.sessionChallenge("+12065550102", "portal");
        StubApiServer.Sms sms = server.getOutbox().get(server.getOutbox().size() - 1);
        assertEquals("+12065550102", sms.to);
        String responseCode = sms.body.split(" ")[2];
        String key = anonymous.sessionChallengeConfirm(requestCode, responseCode, "portal", ".signup portal", "");

        ValdetecClient client = client(key);
        assertEquals(key, client.getConnection().getSessionKey());
        client.carbonEnable(true, 7);
        client.carbonRegister("reg-1");
        client.userUnenroll("devicecarbongooglepush");
        StubApiServer.Session session = server.getSession(key);
        assertEquals(Boolean.TRUE, session.enabled);
        assertEquals(Integer.valueOf(7), session.version);
        assertEquals(Arrays.asList("reg-1"), session.registrations);
        assertEquals(Arrays.asList("devicecarbongooglepush"), session.unenrolled);

        server.addContact(key, "Ann", "Lee", "+12068675309", "ann@example.com");
        server.addContact(key, "Bob", null, "+14255550123", null);
        server.addContact(key, "Cy", "Doe", "+12065550199", null);
        List<Contact> page = client.listContacts(0, 2);
        assertEquals(2, page.size());
        assertEquals("Lee", page.get(0).getLastName());
        assertEquals("ann@example.com", page.get(0).getEmail());
        assertTrue(page.get(0).getId() != page.get(1).getId());
        assertEquals("+12065550199", client.listContacts(2, 2).get(0).getMobileNumber());
        assertTrue(client.listContacts(4, 2).isEmpty());
    }

    @Test
    public void refusedCallsThrow() throws Exception {
        ApiServerSupport.server();
        ValdetecClient anonymous = client(null);
        String requestCode = anonymous.sessionChallenge("+12065550103", "portal");

        try {
            anonymous.sessionChallengeConfirm(requestCode, "wrong", "portal", ".signup portal", "");
            fail("a wrong code must not give a session key");
        } catch (Exception expected) {
            // the session_challenge delivery fails and is retried
        }

        try {
            client("unknown-session").listContacts(0, 25);
            fail("an unknown session must not list contacts");
        } catch (Exception expected) {
            // the contact sync job fails
        }
    }

    private static ValdetecClient client(String sessionKey) throws Exception {
        return AndroidValdetecClientFactory.newInstance(RuntimeEnvironment.getApplication(), new TimerScheduler(), sessionKey);
    }
}

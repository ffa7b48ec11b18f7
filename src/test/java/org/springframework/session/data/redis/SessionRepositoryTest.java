/*
 * Runs the example on a random port to check the Redis session repository. A login token sent as
 * X-Auth-Token must find the login session, and save() stores a session only while a request is
 * bound to the thread.
 */
package org.springframework.session.data.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zero.scvzerng.example.ExampleApplication;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class SessionRepositoryTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private RedisOperationsSessionRepository sessionRepository;

    @After
    public void unbindRequest() {
        // Clears the request bound in savesOnlyInsideRequest so it does not leak to later tests on
        // this thread.
        RequestContextHolder.resetRequestAttributes();
    }

    private Map<?, ?> sessionWithToken(String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Auth-Token", token);
        return rest.exchange("/session", HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
    }

    @Test
    public void loginTokenFindsTheLoginSession() {
        // The token is read from the response header rather than the body.
        String token = rest.postForEntity("/login?user=alice", null, String.class).getHeaders().getFirst("X-Auth-Token");
        Map<?, ?> session = sessionWithToken(token);
        assertEquals("alice", session.get("user"));
        assertNotNull(session.get("loggedInAt"));
        // An unknown token resolves to a session without user.
        assertFalse(sessionWithToken("unknown").containsKey("user"));
    }

    @Test
    public void savesOnlyInsideRequest() {
        RedisOperationsSessionRepository.RedisSession outside = sessionRepository.createSession();
        // With no request bound, the save is skipped, so findById returns null.
        sessionRepository.save(outside);
        assertNull(sessionRepository.findById(outside.getId()));

        // Binding a mock request makes the next save persist.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        RedisOperationsSessionRepository.RedisSession inside = sessionRepository.createSession();
        sessionRepository.save(inside);
        assertNotNull(sessionRepository.findById(inside.getId()));
    }
}

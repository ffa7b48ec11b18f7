/*
 * Checks that, inside a bound request, the cache interceptor stores a method's arguments and
 * result as request attributes. This happens only for the method named in the
 * request_method_log_processed attribute.
 */
package com.zero.scvzerng.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zero.scvzerng.example.ExampleApplication;
import com.zero.scvzerng.example.ExampleApplication.ItemController;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class)
public class CacheRequestInterceptorTest {

    @Autowired
    private ItemController itemController;

    @After
    public void unbindRequest() {
        // Clears the thread's bound request so a later test on the same thread does not see this
        // mock.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    public void recordsArgsAndResultOfTheProcessedMethod() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        String id = UUID.randomUUID().toString();
        itemController.itemJson(id);
        // With the marker attribute unset, a cached call records nothing.
        assertNull(request.getAttribute("request_method_result"));

        // The marker must equal the generic signature string of item(String); only that call then
        // has its args and result recorded.
        request.setAttribute("request_method_log_processed", ItemController.class.getMethod("item", String.class).toGenericString());
        Object result = itemController.item(id);
        assertEquals(result, request.getAttribute("request_method_result"));
        assertArrayEquals(new Object[] {id}, (Object[]) request.getAttribute("request_method_args"));
    }
}

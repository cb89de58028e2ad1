/*
 * Tests the invocation handler by letting one class act as the wrapper, as the annotated target
 * and as the Service behind a JDK proxy. Each test calls through the proxy and then compares the
 * log, where the hooks and the target record "before", "target" and the result or exception in
 * call order. JUnit 4 builds a fresh instance for each test method, so every test starts with an
 * empty log and its own proxy.
 */
package enterprises.iwakura.sigewine.aop;

import static org.junit.Assert.*;

import java.lang.annotation.*;
import java.lang.reflect.*;
import java.util.*;

import org.junit.Test;

/**
 * Runtime retention lets reflection find the annotation on run.
 */
@Retention(RetentionPolicy.RUNTIME)
@interface Traced {}

interface Service {
    String run(String text);
}

public class SigewineInvocationHandlerTest extends MethodWrapper<Traced> implements Service {

    private final List<Object> log = new ArrayList<>();

    /**
     * This initializer runs after super(Traced.class) returns, so the annotation class is already
     * set when this object is passed as both wrapper and target.
     */
    private final Service proxy = (Service) Proxy.newProxyInstance(Service.class.getClassLoader(), new Class<?>[] {Service.class},
            new SigewineInvocationHandler(List.of(this), this));

    public SigewineInvocationHandlerTest() {
        super(Traced.class);
    }

    protected void beforeInvocation(Object target, Method method, Object[] args, Traced annotation, Object proxy) {
        this.log.add("before");
        // A null argument throws here, before the target runs, so the second test expects only
        // "before" in the log.
        Objects.requireNonNull(args[0]);
    }

    protected void afterInvocation(Object target, Method method, Object[] args, Traced annotation,
            Optional<Object> result, Optional<Throwable> throwable, Object proxy) {
        this.log.add(result.orElse(throwable.orElse(null)));
    }

    @Traced
    public String run(final String text) {
        this.log.add("target");
        if (text.isEmpty()) {
            throw new IllegalStateException();
        }
        return text + "!";
    }

    @Test
    public void annotatedMethodRunsBetweenHooksAndPlainMethodRunsAlone() {
        assertEquals("Ann!", this.proxy.run("Ann"));
        // toString is not annotated, so the test expects the target's string and no log entries.
        assertEquals(this.toString(), this.proxy.toString());
        assertEquals(List.of("before", "target", "Ann!"), this.log);
    }

    @Test
    public void exceptionsOfTargetAndBeforeHookReachCaller() {
        // An empty text logs "target" before throwing, and the test expects the very exception the
        // caller receives to appear in the log.
        final Exception e = assertThrows(IllegalStateException.class, () -> this.proxy.run(""));
        assertEquals(List.of("before", "target", e), this.log);
        this.log.clear();
        assertThrows(NullPointerException.class, () -> this.proxy.run(null));
        assertEquals(List.of("before"), this.log);
    }
}

// Example of the library's use; see the README.
import enterprises.iwakura.sigewine.aop.*;
import java.lang.annotation.*;
import java.lang.reflect.*;
import java.util.*;

public class Example implements Greeter {

    /**
     * Runtime retention lets reflection see the annotation on greet while the program runs;
     * without it, isAnnotationPresent would find nothing.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Logged {}

    @Logged
    public String greet(final String name) {
        // An empty name throws instead of greeting; main catches it for that name only, so the
        // remaining names are still greeted.
        if (name.isEmpty()) {
            throw new IllegalArgumentException("empty name");
        }
        return "Hello, " + name;
    }

    public static void main(final String[] names) {
        // Anonymous wrapper bound to Logged whose hooks print the method name before a call and
        // the outcome after it.
        final var wrapper = new MethodWrapper<Logged>(Logged.class) {
            protected void beforeInvocation(Object target, Method method, Object[] args, Logged annotation, Object proxy) {
                System.out.println("before " + method.getName());
            }

            protected void afterInvocation(Object target, Method method, Object[] args, Logged annotation,
                    Optional<Object> result, Optional<Throwable> throwable, Object proxy) {
                // Prints the result if present, otherwise the throwable, otherwise null; for
                // example, a result of "Hello, Ann" prints "after Hello, Ann".
                System.out.println("after " + result.orElse(throwable.orElse(null)));
            }
        };
        // The JDK proxy implements only Greeter, so callers must use it through that interface;
        // its handler receives the wrapper list and a separate Example as target.
        final Greeter greeter = (Greeter) Proxy.newProxyInstance(Greeter.class.getClassLoader(), new Class<?>[] {Greeter.class},
                new SigewineInvocationHandler(List.of(wrapper), new Example()));
        // Names come from the command-line arguments; with none, the loop makes no calls.
        for (final String name : names) {
            try {
                System.out.println("result: " + greeter.greet(name));
            } catch (final IllegalArgumentException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
    }
}

public interface Greeter {
    String greet(String name);
}

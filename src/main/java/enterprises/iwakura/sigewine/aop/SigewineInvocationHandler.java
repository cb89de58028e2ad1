package enterprises.iwakura.sigewine.aop;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;

/**
 * Dynamic proxy invocation handler that allows to invoke code for annotated methods before and after method invocation.
 */
@AllArgsConstructor
public final class SigewineInvocationHandler implements InvocationHandler {

    /**
     * All method wrappers.
     */
    private final Collection<MethodWrapper<? extends Annotation>> methodWrappers;

    /**
     * Target object.
     */
    private final Object target;

    /**
     * An exception from a before-hook propagates directly, so the target and after-hooks are not
     * invoked.
     */
    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        Optional<Object> optionalResult = Optional.empty();
        Optional<Throwable> optionalThrowable = Optional.empty();

        // Call before method invocation logic
        for (final MethodWrapper<? extends Annotation> methodWrapper : this.methodWrappers) {
            final Map<String, Annotation> annotatedMethods = methodWrapper.getAnnotatedMethods(this.target);

            if (annotatedMethods.isEmpty()) {
                continue;
            }

            // Lookup is by method name only, so every overload of a name shares the same
            // annotation.
            final Annotation annotation = annotatedMethods.get(method.getName());

            if (annotation == null) {
                continue;
            }

            // Allow to do something before method execution
            methodWrapper.beforeInvocationInternal(this.target, method, args, annotation, proxy);
        }

        // Invoke target method
        try {
            // A null return becomes an empty Optional and is turned back into null when returned.
            optionalResult = Optional.ofNullable(method.invoke(this.target, args));
        } catch (final InvocationTargetException e) {
            // Unwrap the cause so after-hooks and the caller see the target's own exception rather
            // than the reflection wrapper.
            optionalThrowable = Optional.of(e.getCause());
        } catch (final Throwable e) { // Capture normal throwable here, exclude invocation target exception since it's wrapped
            optionalThrowable = Optional.of(e);
        }

        // Call after method invocation logic
        for (final MethodWrapper<? extends Annotation> methodWrapper : this.methodWrappers) {
            final Map<String, Annotation> annotatedMethods = methodWrapper.getAnnotatedMethods(this.target);

            if (annotatedMethods.isEmpty()) {
                continue;
            }

            final Annotation annotation = annotatedMethods.get(method.getName());

            if (annotation == null) {
                continue;
            }

            // After-hooks run on both success and failure, and always before any captured
            // throwable is rethrown.
            methodWrapper.afterInvocationInternal(this.target, method, args, annotation, optionalResult, optionalThrowable, proxy);
        }

        if (optionalThrowable.isPresent()) {
            throw optionalThrowable.get();
        }

        return optionalResult.orElse(null);
    }
}

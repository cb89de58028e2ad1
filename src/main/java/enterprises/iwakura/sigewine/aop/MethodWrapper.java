package enterprises.iwakura.sigewine.aop;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

/**
 * Code run before and after methods annotated with {@code T}.
 */
@AllArgsConstructor
public abstract class MethodWrapper<T extends Annotation> {

    /**
     * Annotation of the wrapped methods.
     */
    private final Class<T> annotationClass;

    /**
     * Annotations of the target's annotated public methods, by method name.
     */
    public Map<String, Annotation> getAnnotatedMethods(final Object target) {
        return Arrays.stream(target.getClass().getMethods())
                .filter(method -> method.isAnnotationPresent(this.annotationClass))
                .collect(Collectors.toMap(Method::getName, method -> method.getAnnotation(this.annotationClass), (first, second) -> first));
    }

    /**
     * Hands on to {@link #beforeInvocation}.
     */
    public void beforeInvocationInternal(final Object target, final Method method, final Object[] args, final Annotation annotation, final Object proxy) {
        this.beforeInvocation(target, method, args, this.annotationClass.cast(annotation), proxy);
    }

    /**
     * Hands on to {@link #afterInvocation}.
     */
    public void afterInvocationInternal(final Object target, final Method method, final Object[] args, final Annotation annotation,
            final Optional<Object> result, final Optional<Throwable> throwable, final Object proxy) {
        this.afterInvocation(target, method, args, this.annotationClass.cast(annotation), result, throwable, proxy);
    }

    /**
     * Runs before the target method.
     */
    protected abstract void beforeInvocation(Object target, Method method, Object[] args, T annotation, Object proxy);

    /**
     * Runs after the target method, with its result or exception.
     */
    protected abstract void afterInvocation(Object target, Method method, Object[] args, T annotation,
            Optional<Object> result, Optional<Throwable> throwable, Object proxy);
}

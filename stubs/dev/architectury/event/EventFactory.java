// Stand-in for Architectury's event factory (the library is not served here).
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventFactory {
    private EventFactory() {}

    /**
     * An event for the listener interface T. Its invoker calls every listener in registration
     * order and answers pass() when the method returns EventResult.
     */
    public static <T> Event<T> createLoop(Class<T> type) {
        return new Loop<>(type);
    }

    private static final class Loop<T> implements Event<T> {
        private final List<T> listeners = new CopyOnWriteArrayList<>();
        private final T invoker;

        Loop(Class<T> type) {
            invoker = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (proxy, method, args) -> switch (method.getName()) {
                        case "equals" -> method.getParameterCount() == 1 ? proxy == args[0] : call(method, args);
                        case "hashCode" -> method.getParameterCount() == 0 ? System.identityHashCode(proxy) : call(method, args);
                        case "toString" -> method.getParameterCount() == 0 ? "Event invoker of " + type.getName() : call(method, args);
                        default -> call(method, args);
                    }));
        }

        private Object call(Method method, Object[] args) throws Throwable {
            for (T listener : listeners) {
                try {
                    method.invoke(listener, args);
                } catch (InvocationTargetException failure) {
                    throw failure.getCause();
                }
            }
            // This gives pass() for EventResult methods, whereas Architectury's createLoop answers
            // null whatever the return type.
            return method.getReturnType() == EventResult.class ? EventResult.pass() : null;
        }

        @Override public T invoker() { return invoker; }
        @Override public void register(T listener) { listeners.add(listener); }
        @Override public void unregister(T listener) { listeners.remove(listener); }
    }
}

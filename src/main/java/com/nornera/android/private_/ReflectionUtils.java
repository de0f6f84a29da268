package com.nornera.android.private_;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls methods by reflection, for libraries that may be absent at run time.
 */
public final class ReflectionUtils
{
    private ReflectionUtils()
    {
    }

    /**
     * Invokes a method on the target, or a static method of the given class when the target is
     * null.
     */
    public static class ReflectionCallBuilder
    {
        /**
         * When this is null, forClass must name the class of the static method, or invoke throws a
         * NullPointerException.
         */
        private final Object target;
        private final String methodName;
        private Class<?> type;
        private final List<Class<?>> argumentTypes = new ArrayList<>();
        private final List<Object> arguments = new ArrayList<>();

        public ReflectionCallBuilder(Object target, String methodName)
        {
            this.target = target;
            this.methodName = methodName;
            // This is the runtime class, so only its public methods, including inherited ones, are
            // found.
            this.type = target == null ? null : target.getClass();
        }

        public ReflectionCallBuilder forClass(Class<?> type)
        {
            this.type = type;
            return this;
        }

        public ReflectionCallBuilder withArgument(Class<?> argumentType, Object value)
        {
            // Argument types must be given in parameter order and match the declared types
            // exactly, because getMethod does no widening.
            argumentTypes.add(argumentType);
            arguments.add(value);
            return this;
        }

        public Object invoke() throws Exception
        {
            // Throws NoSuchMethodException when the class lacks the method, as when a library is
            // absent.
            Method method = type.getMethod(methodName, argumentTypes.toArray(new Class<?>[0]));
            return method.invoke(target, arguments.toArray());
        }
    }
}

package app.json.fields;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Picks Gson adapters by an object's runtime class, but keeps a non-reflective adapter for the
 * declared type over a reflective one for the runtime class.
 */
public final class RuntimeTypeAdapters {

    /**
     * Returns the adapter for the runtime type of obj; if that one is reflective and the
     * adapter for rawClass is not, the latter is returned instead.
     */
    public static TypeAdapter resolveAdapterForClass(Gson gson, Class rawClass, Object obj) {
        Type runtimeType = resolveRuntimeType(rawClass, obj);
        TypeToken<?> token = TypeToken.get(runtimeType);
        TypeAdapter<?> adapter = gson.getAdapter(token);

        // The declared adapter wins only when the runtime adapter is reflective and the declared
        // one is not. Otherwise the runtime adapter is used.
        if (rawClass != runtimeType && !isUsableAdapter(adapter)) {
            TypeAdapter<?> fallback = gson.getAdapter(rawClass);
            if (isUsableAdapter(fallback)) return fallback;
        }

        return adapter;
    }

    /**
     * Returns the adapter for the runtime type of obj; if that one is reflective and the
     * adapter for the declared token is not, the latter is returned instead.
     */
    public static TypeAdapter resolveAdapterForToken(Gson gson, TypeToken token, Object obj) {
        Type declaredType = token.getType();
        Type runtimeType = resolveRuntimeType(declaredType, obj);
        TypeToken<?> resolvedToken = TypeToken.get(runtimeType);

        TypeAdapter<?> adapter = gson.getAdapter(resolvedToken);

        if (declaredType != runtimeType && !isUsableAdapter(adapter)) {
            TypeAdapter<?> fallback = gson.getAdapter(token);
            if (isUsableAdapter(fallback)) return fallback;
        }

        return adapter;
    }

    /**
     * Uses the class of obj for Object, type variable and plain class declarations.
     */
    private static Type resolveRuntimeType(Type type, Object obj) {
        // A null object has no runtime class, so the declared type stays.
        if (obj == null) return type;

        // Parameterized, generic array and wildcard types are kept as declared.
        if (type == Object.class
                || type instanceof TypeVariable<?>
                || type instanceof Class<?>) {
            return obj.getClass();
        }

        return type;
    }

    /**
     * Returns true if the adapter is not a reflective one.
     */
    private static boolean isUsableAdapter(TypeAdapter<?> adapter) {
        return !(adapter instanceof ReflectiveTypeAdapterFactory.Adapter);
    }
}

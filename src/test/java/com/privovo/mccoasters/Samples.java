/*
 * Builds sample values for the mod's value types by reflection and compares values structurally.
 * of walks a type recursively: records are filled component by component through their canonical
 * constructor, parameterised types and arrays get two elements each, and enums and sealed types
 * pick a case from a shared counter. Because that counter rises on every call, nested calls
 * included, sibling fields of the same type get distinct values, so a swapped field shows up as a
 * difference in deepEquals.
 */
package com.privovo.mccoasters;

import com.privovo.mccoasters.entity.CartDesign;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Test helper: sample values of the mod's value types (records filled component by component) and a deep equality. */
public final class Samples {
    private Samples() {}

    /**
     * Raised by every call to of, including the nested ones, and never reset, so the values drawn
     * depend on how many samples were built earlier in the same JVM.
     */
    private static int n;

    /**
     * A value of the given type, different at each call (so that fields of one type cannot be mixed up
     * unnoticed); sealed interfaces take each of their kinds in turn.
     */
    public static Object of(Type type) {
        n++;
        // Every parameterised type is answered with a List of two samples of its first type
        // argument; for example, a List of BlockPos gets two positions built from consecutive
        // counter values.
        if (type instanceof ParameterizedType p) {
            Type arg = p.getActualTypeArguments()[0];
            return List.of(of(arg), of(arg));
        }
        Class<?> c = (Class<?>) type;
        if (c == int.class || c == Integer.class) return n;
        if (c == long.class) return 1000L * n;
        // The result is always an eighth from 1/8 to 1, found as (n % 7 + 1) / 8, so it is exact
        // in binary; for example, n = 9 gives 3/8 = 0.375.
        if (c == float.class || c == Float.class) return (n % 7 + 1) / 8f;
        // Negative eighths are exact too; for example, n = 5 gives -0.625.
        if (c == double.class) return -n / 8.0;
        if (c == boolean.class) return n % 2 == 0;
        if (c == byte.class) return (byte) n;
        if (c == String.class) return "s" + n;
        if (c == UUID.class) return new UUID(11, n);
        if (c == BlockPos.class) return new BlockPos(n, -3, 300 + n);
        if (c == Vector3f.class) return new Vector3f(n / 4f, -1.5f, 2f);
        if (c == Quaternionf.class) return new Quaternionf().rotationXYZ(0.3f, -0.1f * n, 1.1f);
        // CartDesign always gets the same empty design, unlike the counter-driven types above.
        if (c == CartDesign.class) return CartDesign.empty("cart", 2, 2, 2);
        if (c.isArray()) {
            Object a = Array.newInstance(c.getComponentType(), 2);
            for (int i = 0; i < 2; i++) Array.set(a, i, of(c.getComponentType()));
            return a;
        }
        // Enum constants and sealed subtypes are picked by n modulo their count, so successive
        // calls cycle through every kind; a picked sealed subtype is then built by a recursive
        // call.
        if (c.isEnum()) return c.getEnumConstants()[n % c.getEnumConstants().length];
        if (c.isSealed()) return of(c.getPermittedSubclasses()[n % c.getPermittedSubclasses().length]);
        if (c.isRecord()) return record(c);
        throw new IllegalArgumentException("No sample for " + c);
    }

    /**
     * Argument values come from the generic component types, so list elements get the right type,
     * while the canonical constructor is looked up by the erased types; setAccessible lets it
     * build non-public records.
     */
    private static Object record(Class<?> c) {
        RecordComponent[] rc = c.getRecordComponents();
        Object[] args = new Object[rc.length];
        Class<?>[] types = new Class<?>[rc.length];
        for (int i = 0; i < rc.length; i++) {
            args[i] = of(rc[i].getGenericType());
            types[i] = rc[i].getType();
        }
        try {
            Constructor<?> ctor = c.getDeclaredConstructor(types);
            ctor.setAccessible(true);
            return ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + c, e);
        }
    }

    /** Equality that looks into records, lists and arrays. */
    public static boolean deepEquals(Object a, Object b) {
        // Two nulls are equal, but one null against a value is not.
        if (a == null || b == null) return a == b;
        if (a.getClass().isArray()) {
            // Wrapping both arrays in one-element Object arrays lets Arrays.deepEquals handle
            // primitive and nested arrays alike; elements inside an array are compared with their
            // own equals, not with the record walk below.
            return b.getClass().isArray() && Arrays.deepEquals(new Object[] {a}, new Object[] {b});
        }
        if (a instanceof List<?> la && b instanceof List<?> lb) {
            if (la.size() != lb.size()) return false;
            for (int i = 0; i < la.size(); i++) if (!deepEquals(la.get(i), lb.get(i))) return false;
            return true;
        }
        // Records of the same class are compared accessor by accessor and recursively, which
        // bypasses any equals they declare; records of different classes fall through to equals.
        if (a.getClass().isRecord() && a.getClass() == b.getClass()) {
            try {
                for (RecordComponent rc : a.getClass().getRecordComponents()) {
                    rc.getAccessor().setAccessible(true);
                    if (!deepEquals(rc.getAccessor().invoke(a), rc.getAccessor().invoke(b))) return false;
                }
                return true;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Every other case, including a list compared against a non-list, uses the first value's
        // equals.
        return a.equals(b);
    }
}

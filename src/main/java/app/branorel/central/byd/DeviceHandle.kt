/*
 * Wraps one HAL device object obtained by reflection and calls its methods by name, turning lookup
 * and invocation failures into null instead of exceptions. Method lookups and static int constants
 * are memoised in two maps that every helper shares. The typed helpers resolve a method through
 * method() and then coerce its result, while callFeatureIntValue scans the class's get overloads
 * on its own.
 */
package app.branorel.central.byd

import java.lang.reflect.Method

/**
 * Handle to a single instantiated HAL device, with a reflection Method cache and tolerant
 * invocation helpers. All HAL feature-id constants are read reflectively from the device class.
 */
internal class DeviceHandle(
    val simpleName: String,
    val cls: Class<*>,
    val instance: Any,
) {
    /**
     * Resolved methods are keyed by name followed by parameter count, so callInt("x", 1) is stored
     * under "x1".
     */
    private val cache = HashMap<String, Method?>()
    /**
     * Static int constants by field name, filled by constInt.
     */
    private val constants = HashMap<String, Int?>()

    fun method(name: String, vararg paramTypes: Class<*>): Method? {
        val key = "$name${paramTypes.size}"
        return cache.getOrPut(key) {
            runCatching { cls.getMethod(name, *paramTypes) }.getOrNull()
        }
    }

    /** Zero-arg call returning a Number as Double, or null. */
    fun callNumber(name: String): Double? {
        // A missing method, a throwing call and a non-Number result all give null; an Int result
        // of 5 comes back as 5.0.
        val m = method(name) ?: return null
        return runCatching { (m.invoke(instance) as? Number)?.toDouble() }.getOrNull()
    }

    fun callInt(name: String, arg: Int): Int? {
        // Looks up an overload taking a primitive int, not a boxed Integer.
        val m = method(name, Int::class.javaPrimitiveType!!) ?: return null
        return runCatching { (m.invoke(instance, arg) as? Number)?.toInt() }.getOrNull()
    }

    fun callDouble(name: String, arg: Int): Double? {
        val m = method(name, Int::class.javaPrimitiveType!!) ?: return null
        return runCatching { (m.invoke(instance, arg) as? Number)?.toDouble() }.getOrNull()
    }

    fun callIntArray(name: String): IntArray? {
        val m = method(name) ?: return null
        return runCatching {
            // A boxed array is accepted only if every element is a Number: [1, 2.7] becomes [1, 2]
            // by truncation, while [1, "x"] yields null.
            when (val r = m.invoke(instance)) {
                is IntArray -> r
                is Array<*> -> r.map { (it as? Number)?.toInt() }
                    .takeIf { it.none { v -> v == null } }?.filterNotNull()?.toIntArray()
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Read a public static int field from the device class by name (cached).
     * No silent fallback — returns null when the HAL doesn't declare that constant.
     */
    fun constInt(name: String): Int? = constants.getOrPut(name) {
        // getField finds only public fields, and get(null) reads a static one; a non-Number field
        // yields null.
        runCatching {
            (cls.getField(name).get(null) as? Number)?.toInt()
        }.getOrNull()
    }

    /**
     * Resolve an area-id for a HAL area constant, using the area's fallback value when the
     * field is absent from the HAL class.
     */
    fun areaCode(area: HalArea): Int = constInt(area.field) ?: area.fallback

    fun callString(name: String): String? {
        val m = method(name) ?: return null
        return runCatching { m.invoke(instance) as? String }.getOrNull()
    }

    /**
     * Query an int-valued HAL feature through the device class's `get` overloads.
     * Supported shapes: `get(int[], Class)`, `get(int, int)` and `get(int)`. The result is read
     * from an `intValue` field when present, otherwise from a Number result.
     *
     * Returns null if no overload yields a value.
     */
    fun callFeatureIntValue(featureId: Int): Int? {
        // Tries each public get method in the order reflection returns them, and the first call
        // that returns non-null decides the result.
        val candidates: List<Method> = cls.methods.filter { it.name == "get" }
        for (m in candidates) {
            try {
                val pt = m.parameterTypes
                val res = when {
                    pt.size == 2 && pt[0] == IntArray::class.java && pt[1] == Class::class.java ->
                        m.invoke(instance, intArrayOf(featureId), Integer.TYPE)
                    // The type token is the primitive int class, and the second int argument of
                    // get(int, int) is fixed at 0.
                    pt.size == 2 && pt[0] == Integer.TYPE && pt[1] == Integer.TYPE ->
                        m.invoke(instance, featureId, 0)
                    pt.size == 1 && pt[0] == Integer.TYPE ->
                        m.invoke(instance, featureId)
                    else -> null
                } ?: continue
                // A public intValue field on the result takes priority over reading it as a
                // Number; if neither applies, null is returned without trying further overloads.
                val fieldValue = runCatching { res.javaClass.getField("intValue").getInt(res) }.getOrNull()
                return fieldValue ?: (res as? Number)?.toInt()
            } catch (e: Throwable) {
                // Argument mismatches and exceptions thrown by the HAL call move on to the next
                // overload.
                continue
            }
        }
        return null
    }

    /**
     * True only if a zero-argument method with this name exists.
     */
    fun has(name: String): Boolean = method(name) != null
}

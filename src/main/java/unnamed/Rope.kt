/*
 * Byte strings that join into binary trees, with a balance rule: a rope of depth d must be at
 * least as long as the d-th Fibonacci bound.
 */
package unnamed

open class BinaryString(@JvmField val bytes: ByteArray) {
    open fun size(): Int = bytes.size

    open fun isBalanced(): Boolean = true
}

class BinaryRope(@JvmField val left: BinaryString, @JvmField val right: BinaryString) : BinaryString(ByteArray(0)) {
    @JvmField
    val totalLength = left.size() + right.size()

    private val depth: Int = 1 + maxOf((left as? BinaryRope)?.depth ?: 0, (right as? BinaryRope)?.depth ?: 0)

    override fun size(): Int = totalLength

    /**
     * Leaves have depth 0. Four one-byte leaves chained leftward reach depth 3, whose bound is 5,
     * so length 4 is unbalanced.
     */
    override fun isBalanced(): Boolean = totalLength >= minLengthByDepth[depth]

    companion object {
        // The Fibonacci numbers 1, 2, 3, 5, 8, ... that fit in an Int, closed by Int.MAX_VALUE.
        @JvmField
        val minLengthByDepth: IntArray =
            (generateSequence(1 to 2) { (a, b) -> b to a + b }.map { it.first }.takeWhile { it > 0 } + Int.MAX_VALUE).toList().toIntArray()
    }
}

package unnamed

import java.util.regex.Pattern

class TextSplitter(@JvmField val pattern: Pattern)

// The pieces of input between matches of the splitter's pattern, from offset on; the last piece follows the last match.
class SplitIterator(
    @JvmField val strategy: SplitStrategy,
    @JvmField val splitter: TextSplitter,
    @JvmField val input: CharSequence,
    private var offset: Int,
) : Iterator<String> {
    private val matcher = splitter.pattern.matcher(input)
    private var done = false

    override fun hasNext(): Boolean = !done

    override fun next(): String {
        if (done) throw NoSuchElementException()
        val start = offset
        if (matcher.find(start)) {
            offset = matcher.end()
            return input.subSequence(start, matcher.start()).toString()
        }
        done = true
        return input.subSequence(start, input.length).toString()
    }
}

package app.settings

import util.types.UnsignedInt

/**
 * Orders dotted IPv4 addresses by their unsigned value.
 */
internal class IpAddressComparator(private val ipToIntFunction: IpToIntFunction) : Comparator<String> {
    override fun compare(first: String, second: String): Int =
        (ipToIntFunction.invoke(first) as UnsignedInt).compareTo(ipToIntFunction.invoke(second))
}

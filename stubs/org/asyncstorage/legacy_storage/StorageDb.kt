// Stand-in for the async-storage library's legacy database, which no registry here serves: it keeps its entries in memory.
package org.asyncstorage.legacy_storage

import unnamed.EntryLookup
import unnamed.LookupEntry

class StorageDb {
    @JvmField
    val entries = LinkedHashMap<String, String?>()

    // The stored entries whose keys are asked for, in stored order.
    fun storage(): EntryLookup = object : EntryLookup {
        override suspend fun lookup(keys: List<String>): List<LookupEntry> =
            entries.filterKeys { it in keys }.map { LookupEntry(it.key, it.value) }
    }
}

package model

/**
 * The interval between card syncs; -1 when syncing is disabled.
 */
data class SyncInterval(val syncInterval: Long)

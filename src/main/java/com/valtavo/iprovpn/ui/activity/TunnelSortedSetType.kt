/*
 * A Gson type token that carries the generic type SortedSet<String?> for deserialization.
 */
package com.valtavo.iprovpn.ui.activity

import com.google.gson.reflect.TypeToken
import java.util.SortedSet

internal class TunnelSortedSetType : TypeToken<SortedSet<String?>?>()

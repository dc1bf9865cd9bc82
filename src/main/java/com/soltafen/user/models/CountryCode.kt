/*
 * Area-code entry for an indexable list, indexed by name (an empty string when name is null); the
 * setters ignore the index values handed back, so name never changes.
 */
package com.soltafen.user.models

import me.yokeyword.indexablerv.IndexableEntity

/**
 * Phone area code, listed and indexed by country name.
 */
data class CountryCode(val name: String? = "") : IndexableEntity {
    var code: String? = ""

    override fun getFieldIndexBy(): String = name ?: ""

    override fun setFieldIndexBy(indexField: String?) {}

    override fun setFieldPinyinIndexBy(pinyin: String?) {}
}

// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv.IndexableEntity): an item listed
// under the first letter of the text it is indexed by.
package me.yokeyword.indexablerv;

public interface IndexableEntity {
    String getFieldIndexBy();

    void setFieldIndexBy(String indexField);

    void setFieldPinyinIndexBy(String pinyin);
}

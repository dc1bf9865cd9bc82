// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv.IndexableLayout): a RecyclerView
// listing an IndexableAdapter's items grouped under the first letter of their index text's pinyin
// (A-Z, then "#"), each group headed by a title row. No side letter bar.
package me.yokeyword.indexablerv;

import android.content.Context;
import android.icu.text.Transliterator;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class IndexableLayout extends FrameLayout {
    private final RecyclerView recyclerView;

    public IndexableLayout(Context context) {
        this(context, null);
    }

    public IndexableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public <T extends IndexableEntity> void setAdapter(final IndexableAdapter<T> adapter) {
        final Rows<T> rows = new Rows<>(adapter);
        adapter.observer = rows::rebuild;
        rows.rebuild();
        recyclerView.setAdapter(rows);
    }

    private static String pinyinOf(String text) {
        if (text == null) return "";
        // On API levels below 29, or when the transliterator throws, the text comes back
        // unchanged, so Chinese text whose first character is not A to Z is listed under "#". The
        // library turns Chinese into pinyin with its own converter on every API level.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                return Transliterator.getInstance("Han-Latin; Latin-ASCII").transliterate(text);
            } catch (RuntimeException ignored) {
            }
        }
        return text;
    }

    private static final class Rows<T extends IndexableEntity> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TITLE = 1, CONTENT = 2;
        private final IndexableAdapter<T> adapter;
        // Each row: a String title, or the Integer original position of a content item.
        private final List<Object> rows = new ArrayList<>();

        Rows(IndexableAdapter<T> adapter) {
            this.adapter = adapter;
        }

        void rebuild() {
            Map<String, List<Integer>> groups = new TreeMap<>((a, b) -> a.equals("#") ? (b.equals("#") ? 0 : 1) : b.equals("#") ? -1 : a.compareTo(b));
            Map<Integer, String> keys = new TreeMap<>();
            for (int i = 0; i < adapter.datas.size(); i++) {
                T entity = adapter.datas.get(i);
                String pinyin = pinyinOf(entity.getFieldIndexBy());
                entity.setFieldPinyinIndexBy(pinyin);
                String letter = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase(Locale.ROOT);
                if (letter.charAt(0) < 'A' || letter.charAt(0) > 'Z') letter = "#";
                keys.put(i, pinyin.toUpperCase(Locale.ROOT));
                List<Integer> group = groups.get(letter);
                if (group == null) groups.put(letter, group = new ArrayList<>());
                group.add(i);
            }
            rows.clear();
            for (Map.Entry<String, List<Integer>> e : groups.entrySet()) {
                rows.add(e.getKey());
                List<Integer> group = e.getValue();
                Collections.sort(group, (a, b) -> keys.get(a).compareTo(keys.get(b)));
                rows.addAll(group);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof String ? TITLE : CONTENT;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return viewType == TITLE ? adapter.onCreateTitleViewHolder(parent) : adapter.onCreateContentViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            Object row = rows.get(position);
            if (row instanceof String) {
                adapter.onBindTitleViewHolder(holder, (String) row);
                return;
            }
            final int original = (Integer) row;
            final T entity = adapter.datas.get(original);
            adapter.onBindContentViewHolder(holder, entity);
            holder.itemView.setOnClickListener(v -> {
                if (adapter.contentClickListener != null) {
                    adapter.contentClickListener.onItemClick(v, original, holder.getAdapterPosition(), entity);
                }
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}

/*
 * Lists the given presets in their order and marks the row whose name equals the player's static
 * currentPresetName. The list is held, not copied, so the caller changes it and calls
 * notifyDataSetChanged to refresh the rows.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrotro.bluerayvideoplayer.R;
import com.cyrotro.bluerayvideoplayer.VideoPlayerActivity;

import java.util.List;

/**
 * The rows of the player's preset popup: each preset's name, the current one in a marked colour.
 */
public class PresetAdapter extends BaseAdapter {
    /**
     * Both are full ARGB values whose top byte FF makes them fully opaque.
     */
    private static final int MARKED_COLOR = 0xFF33B5E5;
    private static final int NORMAL_COLOR = 0xFFFFFFFF;
    private final LayoutInflater inflater;
    private final List<EqPreset> presets;

    public PresetAdapter(Context context, List<EqPreset> presets) {
        this.inflater = LayoutInflater.from(context);
        this.presets = presets;
    }

    public int getCount() { return presets.size(); }
    public Object getItem(int position) { return presets.get(position); }
    public long getItemId(int position) { return position; }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a TextView, since both recycled and new rows are cast to
        // it.
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.preset_list_item, parent, false));
        String name = presets.get(position).getName();
        view.setText(name);
        // Marking is by name; with names kept unique by PresetDatabase, at most one row is marked.
        view.setTextColor(name.equals(VideoPlayerActivity.currentPresetName) ? MARKED_COLOR : NORMAL_COLOR);
        return view;
    }
}

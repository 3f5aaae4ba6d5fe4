package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

// SKELETON: to be written
public class PresetDatabase {
    public PresetDatabase(Context context) {
    }

    public List<EqPreset> getPresets() {
        return new ArrayList<>();
    }

    public void insertPreset(EqPreset preset) {
    }

    public void updatePreset(EqPreset preset, String name) {
    }

    public void deletePreset(EqPreset preset) {
    }
}

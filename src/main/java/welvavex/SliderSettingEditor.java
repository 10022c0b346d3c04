/*
 * Edits an integer setting with a slider, keeping the value field as the source of truth and
 * syncing it to the slider, its tooltip and the preferences. Programmatic changes go through
 * setupWithSetting, which pushes value into the slider with isAdjusting raised so that
 * stateChanged ignores the echo. User drags update value live, and a settings update fires once
 * the drag ends.
 */
package welvavex;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;

import javax.swing.BoundedRangeModel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SliderSettingEditor extends SettingEditor implements ChangeListener {
	
	int value;
	final int minVal, maxVal, def;

	JSlider slider;
	boolean isAdjusting;
	
	public SliderSettingEditor(String key, String infoText, int aDefault) {
		this(key, infoText, aDefault, 0, 100);
	}
	
	public SliderSettingEditor(String key, String infoText, int aDefault,
			int min, int max) {
		super(key, infoText);
		def = aDefault;
		value = aDefault;
		minVal = min;
		maxVal = max;
		add(slider = new JSlider(minVal, maxVal, value));
		slider.setOpaque(false);
		if(mKey != null)
			addDefaultsButton();
		slider.addChangeListener(this);
	}
	
	public void doLayout() {
		int h = getHeight();
		int w = getWidth();
		// Audit existance of defaults button.
		if(defaultsBut!=null) {
			// Reserves 21 pixels at the right for the 16-pixel defaults button plus a gap, and
			// centres that button vertically.
			w -= 21;
			defaultsBut.setBounds(w, (h-16)/2, 16, 16);
		}
		Dimension pref = slider.getPreferredSize();
		slider.setBounds(5, (h-pref.height)/2, w-10, pref.height);
		Utils.fireComponentResized(slider);
	}
	
	public void setValue(int newVal) {
		// Clamps into the slider range, so 150 with a range of 0 to 100 becomes 100; an unchanged
		// value causes no update or event.
		newVal = Math.min(Math.max(newVal, minVal), maxVal);
		if(value != newVal) {
			value = newVal;
			setupWithSetting();
		}
	}
	
	/**
	 * While the model reports a drag in progress, value follows the slider but the tooltip and
	 * listeners are updated only once the drag ends.
	 */
	public void stateChanged(ChangeEvent e) {
		BoundedRangeModel model = slider.getModel();
		boolean stillAdjusting = model.getValueIsAdjusting();
		if(!isAdjusting) {// otherwise skip it
			value = slider.getValue();
			if(!stillAdjusting)
				setupToolTip();
		}// end if we aren't tracking this adjusting
		if(!stillAdjusting && !isAdjusting) // Then we just finished
			fireSettingUpdated();
	}
	
	public void cancelCellEditing() {
		setupWithSetting();
		super.cancelCellEditing();
	}
	
	public void setupWithSetting() {
		isAdjusting = true;
        slider.setValue(value);
        isAdjusting = false;
        setupToolTip();
        fireSettingUpdated();
	}
	
	public void propertyChange(PropertyChangeEvent prop) {
		super.propertyChange(prop);
		setupToolTip();
	}
	
	protected void setupToolTip() {
		slider.setToolTipText(Integer.toString(value));
	}
	
	public void initWithPrefs() {
		if(mKey != null) {
			value = Prefs.getInt(mKey, def);
		}
		setupWithSetting();
	}
	
	public void saveToPrefs() {
		if(mKey != null) {
			// Removing the key when value equals the default lets a later initWithPrefs fall back
			// to def.
			if(value!=def)
				Prefs.putInt(mKey, value);
			else
				Prefs.remove(mKey);
		}
	}
	
	public void resetToDefaults() {
		if(value != def) {
			value = def;
			setupWithSetting();
		}
		super.resetToDefaults();
	}
	
	public String getInfoText() {
		String prefix = mInfoText != null ? mInfoText+" " : "";
		return prefix + "Current value: " + slider.getToolTipText();
	}

}

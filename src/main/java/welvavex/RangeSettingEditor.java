/*
 * Edits an integer range with two sliders: the top slider sets the minimum and runs inverted, and
 * the bottom slider sets the maximum. Dragging a slider updates min or max and pushes the other
 * slider along when the two cross. Setters, resets and preference loading go the other way,
 * writing min and max into the sliders through setupWithSetting. Preferences keep only values that
 * differ from the defaults.
 */
package welvavex;

import java.awt.Dimension;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RangeSettingEditor extends SettingEditor implements ChangeListener {

	/**
	 * These two fields are the current bounds, and the slider positions, tooltips and stored
	 * preferences are all derived from them.
	 */
	int min, max;
	final int minMin, maxMax;
	final int defMin, defMax;

	JSlider minSlider, maxSlider;
	/**
	 * Set while setupWithSetting moves the sliders, so stateChanged does not read the half-updated
	 * slider values back into min and max.
	 */
	boolean isAdjusting;


	public RangeSettingEditor(String label, String infoStr,
							  int minValue, int maxValue, int defMin, int defMax)
	{
		super(label, infoStr);
		minMin = minValue;
		maxMax = maxValue;

		this.defMin = defMin;
		this.defMax = defMax;
		min = defMin;
		max = defMax;

		// Inverse min because its maximum value should be at top
		add(minSlider = new JSlider(0, maxValue - minValue, maxValue - min));
		// The minimum slider holds maxMax minus min. With bounds 1..9, a minimum of 3 is stored as
		// 6, and stateChanged computes 9 - 6 to get 3 back.
		minSlider.setInverted(true);
		add(maxSlider = new JSlider(minValue, maxValue, max));

		minSlider.setOpaque(false);
		maxSlider.setOpaque(false);

		// Ticks snap only when the span is 20 or less.
		if (maxValue - minValue <= 20) {
			minSlider.setSnapToTicks(true);
			maxSlider.setSnapToTicks(true);
		}

		minSlider.addChangeListener(this);
		maxSlider.addChangeListener(this);

		if (mKey != null) {
			addDefaultsButton();
		}
	}

	public void doLayout() {
		int height = getHeight();
		int width = getWidth();

		if (defaultsBut != null) {
			// Reserves 21 pixels on the right for the 16x16 defaults button, which is centred
			// vertically.
			width -= 21;
			defaultsBut.setBounds(width, (height - 16) / 2, 16, 16);
		}

		layoutSliders(width, height);
	}

	protected void layoutSliders(int width, int height) {
		final int SLIDERS_MARGIN = 5;

		width -= SLIDERS_MARGIN * 2;
		Dimension d = minSlider.getPreferredSize();
		// Both sliders use the minimum slider's preferred height, capped at 19 pixels. Min sits at
		// the top edge and max at the bottom.
		d.height = Math.min(d.height, 19);
		minSlider.setBounds(SLIDERS_MARGIN, 0, width, d.height);
		maxSlider.setBounds(SLIDERS_MARGIN, height - d.height, width, d.height);

		Utils.fireComponentResized(minSlider);
		Utils.fireComponentResized(maxSlider);
	}

	public void setMinimum(int i) {
		// Only the lower bound is clamped here; the value is not compared with max.
		i = Math.max(i, minMin);
		if (min != i) {
			min = i;
			setupWithSetting();
		}
	}

	public void setMaximum(int i) {
		i = Math.min(i, maxMax);
		if (max != i) {
			max = i;
			setupWithSetting();
		}
	}

	public void setRange(int minV, int maxV) {
		minV = Math.max(minV, minMin);
		maxV = Math.min(maxV, maxMax);
		if ((min != minV) || (max != maxV)) {
			min = minV;
			max = maxV;
			setupWithSetting();
		}
	}

	public void stateChanged(ChangeEvent e) {
		JSlider sl = (JSlider)e.getSource();
		boolean isA = sl.getModel().getValueIsAdjusting();

		// A slider dragged past the other drags it along. Calling setValue on the other slider
		// re-enters this method for that slider, and by then the bounds already agree.
		if (!isAdjusting) {
			int i = sl.getValue();
			if (sl == minSlider) {
				min = maxMax - i;
				if (max < min) {
					maxSlider.setValue(max = min);
				}
			}
			else {
				max = i;
				if (min > max) {
					minSlider.setValue(maxMax - (min = max));
				}
			}

			if (!isA) {
				setupToolTip();
			}
		}
		// Listeners are notified once a drag ends, not for every intermediate value.
		if (!isA) {
			fireSettingUpdated();
		}
	}

	public void cancelCellEditing() {
		setupWithSetting();

		super.cancelCellEditing();
	}

	public void setupWithSetting() {
		isAdjusting = true;
		minSlider.setValue(maxMax - min);
		maxSlider.setValue(max);
		isAdjusting = false;
		setupToolTip();

		fireSettingUpdated();
	}

	protected void setupToolTip() {
		String tipText = new StringBuffer().append(Integer.toString(min)).append(" - ")
			.append(max).toString();
			
		minSlider.setToolTipText(tipText);
		maxSlider.setToolTipText(tipText);
	}

	public void initWithPrefs() {
		if (mKey != null) {
			min = Prefs.getInt(mKey + ".min", defMin);
			max = Prefs.getInt(mKey + ".max", defMax);
		}
		setupWithSetting();
	}

	public void saveToPrefs() {
		if (mKey != null) {
			// A value equal to its default is removed instead of stored, so initWithPrefs falls
			// back to the default.
			if (min != defMin) {
				Prefs.putInt(mKey + ".min", min);
			}
			else {
				Prefs.remove(mKey + ".min");
			}
			if (max != defMax) {
				Prefs.putInt(mKey + ".max", max);
			}
			else {
				Prefs.remove(mKey + ".max");
			}
		}
	}

	public void resetToDefaults() {
		if ((min != defMin) || (max != defMax)) {
			min = defMin;
			max = defMax;
			setupWithSetting();
		}
		super.resetToDefaults();
	}

	public String getInfoText() {
		String result = mInfoText != null ? (mInfoText + ' ') : "";
		// Reuses the "min - max" text that setupToolTip puts on the max slider.
		result += "Current range: " + maxSlider.getToolTipText();
		return result;
	}
}

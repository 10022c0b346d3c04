package welvavex;

@SuppressWarnings("serial")
public abstract class ValueHighlighter extends AbstractHighlighter
{
	protected int	_value;

	/**
	 * @param doc the DocFrame required for a basic AbstractHighlighter
	 */
	public ValueHighlighter(DocFrame doc)
	{
		super(doc);
		// -1 means no value. Highlighting happens only when live mode is on and _value >= 0.
		_value = -1;	// no value
	}

	/**
	 * @param value the _value to set
	 */
	public void setValue(int value)
	{
		// Redrawing happens only on an actual change of value.
		if (_value != value)
		{
			_value = value;
			if (isLiveHighlight() && _value >= 0)
				highlight();
		}
	}

	public boolean setLiveHighlight(boolean bLive)
	{
		boolean b = super.setLiveHighlight(bLive);

		if (isLiveHighlight() && _value >= 0)
			highlight();

		return b;
	}
}

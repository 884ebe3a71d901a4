/**
 * Menu entry holding a label and an index; count starts at 0.
 */
public final class Option
{

	/**
	 * Text of the menu label
	 */
	public String label;

	public int count = 0;

	public int index = 0;


	public Option(String t_label, int t_index)
	{
		label = t_label;
		index = t_index;
	}


}

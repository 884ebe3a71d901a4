/**
 * Menu entry holding a label and a type; count starts at 0.
 */
public final class Option
{

	/**
	 * Text of the menu label
	 */
	public String label;

	public int count = 0;

	public int type = 0;


	public Option(String t_label, int t_type)
	{
		label = t_label;
		type = t_type;
	}


}

import java.applet.Applet;
import java.awt.Color;

//
// The base class of the applet: an Applet that also turns
// the page's colour parameters into colours.
//
public class BApplet extends Applet
{
	private static final long serialVersionUID = 1L;

	//
	// Turns six hex digits (RRGGBB), as the page passes them, into a colour.
	//
	public Color
	stringToColor(String csColor)
		{
		return(new Color(Integer.parseInt(csColor, 16)));
		}
}

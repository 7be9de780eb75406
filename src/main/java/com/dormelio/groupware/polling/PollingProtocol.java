/*
 * Declares the polling properties a client group shares: one response character per client, plus
 * group-wide visibility, mode and lock flags. The constructor registers each property with its
 * scope and default value.
 */
package com.dormelio.groupware.polling;

import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxProtocolAdapter;

public class PollingProtocol extends JinxProtocolAdapter
{
	public static final String PROPERTY = "pollingValue";
	public static final String VISIBLE_PROPERTY = "pollingVisible";
	public static final String MODE_PROPERTY = "pollingMode";
	public static final String LOCKED_PROPERTY = "pollingLocked";

	/**
	 * A blank character marks "no response"; it is the default value and the value a cleared
	 * response is set back to.
	 */
	public static final char NONE = ' ';
	public static final char YES = 'y';
	public static final char NO = 'n';
	public static final char A = 'a';
	public static final char B = 'b';
	public static final char C = 'c';
	public static final char D = 'd';
	public static final char E = 'e';
	public static final char SLOWER = '<';
	public static final char FASTER = '>';

	/**
	 * Mode values select which response characters apply; MODE_PACING pairs with SLOWER and
	 * FASTER.
	 */
	public static final short MODE_NONE = 0;
	public static final short MODE_YES_NO = 1;
	public static final short MODE_A_TO_C = 2;
	public static final short MODE_A_TO_D = 3;
	public static final short MODE_A_TO_E = 4;
	public static final short MODE_PACING = 5;

	public PollingProtocol()
	{
		defineProperty(PROPERTY, ControlProtocol.CLIENT_SCOPE, new Character(NONE));
		defineProperty(VISIBLE_PROPERTY, ControlProtocol.GROUP_SCOPE, Boolean.FALSE);
		// New groups start in yes/no mode rather than MODE_NONE.
		defineProperty(MODE_PROPERTY, ControlProtocol.GROUP_SCOPE, new Short(MODE_YES_NO));
		defineProperty(LOCKED_PROPERTY, ControlProtocol.GROUP_SCOPE, Boolean.FALSE);
	}
}

/*
 * Holds the label keys for moderator text and resolves a key through JinxLabelProps, offering this
 * package's localized string as the default.
 */
package com.dormelio.groupware;

import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxLabelProps;
import com.dormelio.util.I18n;

/**
 * Label references specific to this Modular Application.
 */
public class LabelProps extends JinxLabelProps
{
	public static final String MODERATOR = "Label.moderator";
	public static final String MODERATOR_TITLE = "Label.Moderator";
	public static final String MODERATOR_PLURAL = "Label.moderators";
	public static final String MODERATOR_PLURAL_TITLE = "Label.Moderators";

	private static I18n i18n = new I18n(new Object(){});

	protected LabelProps()
    {
    }

	public static String get(ClientList clients, String prop)
	{
		try
		{
			// If either the localized lookup or this call throws, the key is retried without a
			// default.
			return JinxLabelProps.get(clients, prop, i18n.getString(prop));
		}
		catch(Exception ex)
		{
			return JinxLabelProps.get(clients, prop);
		}
	}
}

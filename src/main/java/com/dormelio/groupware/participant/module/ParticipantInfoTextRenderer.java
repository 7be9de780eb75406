package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Participant table renderer.
 * 
 */
public class ParticipantInfoTextRenderer implements TableCellRenderer
{
    /**
     * Delegate that builds the label. DefaultTableCellRenderer returns the same JLabel for every
     * cell, so each label property this class changes must be set again on every call.
     */
    private TableCellRenderer parent;
    private String chairDesc=null;
    private String myDesc=null;
    private String audioSetupDesc=null;
    private String awayDesc=null;
    private Font chairFont;
    private Font awayFont;
    private Font chairAwayFont;
    /**
     * These are base colors. The colors actually shown are derived from them in updateColors, so
     * changing them through the setters has no visible effect until updateColors runs again.
     */
    private Color myColor = Color.blue;
    private Color awayColor = Color.gray;
    private ImageIcon groupIcon=null;
    private ImageIcon memberIcon=null;
    private ImageIcon lastMemberIcon=null;

    private ProfileDataAPI profile=null;

    private Color normalFG;
    private Color selectFG;
    private Color normalME;
    private Color selectME;
    private Color normalAway;
    private Color selectAway;
    private I18n i18n=new I18n(this);

    /**
     * Constructs a participant table renderer
     */
    public ParticipantInfoTextRenderer()
    {
        // Requires the look-and-feel to define Table.font; the three styled fonts copy its name
        // and size. Replacing the chair or away font later leaves chairAwayFont unchanged.
        parent = new DefaultTableCellRenderer();
        myDesc = i18n.getString("ParticipantInfoTextRenderer.me");
        audioSetupDesc = i18n.getString("ParticipantInfoTextRenderer.audioSetup");
        awayDesc = i18n.getString("ParticipantInfoTextRenderer.away");
        groupIcon = i18n.getIcon("ParticipantInfoTextRenderer.group");
        memberIcon = i18n.getIcon("ParticipantInfoTextRenderer.member");
        lastMemberIcon = i18n.getIcon("ParticipantInfoTextRenderer.lastMember");

        Font f = UIManager.getFont("Table.font");
        chairFont = new Font(f.getName(), Font.BOLD, f.getSize());
        awayFont = new Font(f.getName(), Font.ITALIC, f.getSize());
        chairAwayFont = new Font(f.getName(), Font.ITALIC | Font.BOLD, f.getSize());
        updateColors();
    }

    /**
     * Sets the description to use in the participant table for the <i>chair</i>
     * list.
     * 
     * @param description
     */
    public void setModeratorDescription(String description)
    {
        chairDesc=description;
    }

    /**
     * Gets the description to use in the participant table for the <i>chair</i>
     * list.
     * 
     * @return description
     */
    public String getModeratorDescription()
    {
        return (chairDesc);
    }

    /**
     * Sets the font to use in the participant table for entries in the <i>chair</i>
     * list.
     * 
     * @param font
     */
    public void setModeratorFont(Font font)
    {
        chairFont=font;
    }

    /**
     * Gets the font to use in the participant table for entries in the <i>chair</i>
     * list.
     * 
     * @return font
     */
    public Font getModeratorFont()
    {
        return (chairFont);
    }

    /**
     * Sets the description to use in the participant table for entries representing
     * the local user.
     * 
     * @param description
     */
    public void setMyDescription(String description)
    {
        myDesc=description;
    }

    /**
     * Gets the description to use in the participant table for entries representing
     * the local user.
     * 
     * @return description
     */
    public String getMyDescription()
    {
        return (myDesc);
    }

    /**
     * Sets the foreground color to use in the participant table for the local user.
     * 
     * @param c color
     */
    public void setMyColor(Color c)
    {
        myColor = c;
    }

    /**
     * Gets the foreground color to use in the participant table for the local user.
     * 
     * @return color
     */
    public Color getMyColor()
    {
        return (myColor);
    }

    /**
     * Sets the font to use in the participant table for entries in the <i>away</i>
     * state.
     * 
     * @param font
     */
    public void setAwayFont(Font font)
    {
        awayFont=font;
    }

    /**
     * Gets the font to use in the participant table for entries in the <i>away</i>
     * state.
     * 
     * @return font
     */
    public Font getAwayFont()
    {
        return (awayFont);
    }

    /**
     * Sets the description to use in the participant table for entries in the
     * <i>away</i> state.
     * 
     * @param description
     */
    public void setAwayDescription(String description)
    {
        awayDesc=description;
    }

    /**
     * Gets the description to use in the participant table for entries in the
     * <i>away</i> state.
     * 
     * @return description
     */
    public String getAwayDescription()
    {
        return (awayDesc);
    }

    /**
     * Sets the foreground color to use in the participant table for users in the
     * <i>away</i> state.
     * 
     * @param c color
     */
    public void setAwayColor(Color c)
    {
        awayColor = c;
    }

    /**
     * Gets the foreground color to use in the participant table for users in the
     * <i>away</i> state.
     * 
     * @return color
     */
    public Color getAwayColor()
    {
        return (awayColor);
    }

    /**
     * Updates the foreground colors from the look-and-feel must be called when the
     * look-and-feel changes
     */
    public void updateColors()
    {
        // Each base color is derived twice, once against the normal background and once against
        // the selection background, so selected rows stay readable. The look-and-feel must define
        // all four table colors, because deriveColor reads the channels of both arguments.
        Color normalBG=UIManager.getColor("Table.background");
        Color selectBG=UIManager.getColor("Table.selectionBackground");
        normalFG=UIManager.getColor("Table.foreground");
        selectFG=UIManager.getColor("Table.selectionForeground");

        normalME=deriveColor(myColor, normalBG);
        selectME=deriveColor(myColor, selectBG);
        normalAway=deriveColor(awayColor, normalBG);
        selectAway=deriveColor(awayColor, selectBG);
    }

    /**
     * Adjusts fg until it stands out from bg. Brightness runs from 0 to 255000, and contrast from
     * 0 to 765. When either difference is too small, the color is inverted first. Example: blue
     * (0,0,255) on (0,0,128) gives deltaB 14478 and deltaC 127, so it becomes (255,255,0) with
     * brightness 225930 and deltaB 211338.
     */
    private Color deriveColor(Color fg, Color bg)
    {
        int fgB = brightness(fg);
        int bgB = brightness(bg);
        int r=fg.getRed();
        int g=fg.getGreen();
        int b=fg.getBlue();
        int deltaB = Math.abs(fgB-bgB);
        int deltaC = colorContrast(fg, bg);

        if (((deltaB > 150000) && (deltaC < 250))
                || ((deltaB > 125000) && (deltaC < 350))
                || ((deltaB <= 125000) && (deltaC < 500)))
        {
            r = 255-r;
            g = 255-g;
            b = 255-b;
            fgB = brightness(r, g, b);
            deltaB = Math.abs(fgB-bgB);
        }

        // Steps every channel by 10 toward white on a dark background or toward black on a light
        // one, moving brightness by at most 10000 per step. The loop always ends, because the
        // extreme it heads for is at least 127500 away from bgB, which is more than the 125000
        // target.
        while (deltaB < 125000)
        {
            int adjust;

            if (bgB < 127500)
            {
                adjust=10;
            } else
            {
                adjust=-10;
            }

            r=Math.min(255, Math.max(0, r+adjust));
            g=Math.min(255, Math.max(0, g+adjust));
            b=Math.min(255, Math.max(0, b+adjust));
            fgB = brightness(r, g, b);
            deltaB = Math.abs(fgB-bgB);
        }

        return (new Color(r, g, b));
    }

    /**
     * Sets the ProfileDataAPI used for displaying profile information in the
     * participant list
     * 
     * @param api ProfileDataAPI instance
     * @see ProfileDataAPI
     */
    public void setProfileDataAPI(ProfileDataAPI api)
    {
        profile=api;
    }

    /**
     * Gets the ProfileDataAPI being used for displaying profile information in the
     * participant list
     * 
     * @return api ProfileDataAPI instance
     * @see ProfileDataAPI
     */
    public ProfileDataAPI getProfileDataAPI()
    {
        return (profile);
    }

    private int brightness(Color c)
    {
        return (brightness(c.getRed(), c.getGreen(), c.getBlue()));
    }

    private int brightness(int r, int g, int b)
    {
        // Weighted brightness scaled by 1000, with weights 299, 587 and 114 summing to 1000. White
        // gives 255000 and blue (0,0,255) gives 29070.
        return (r*299+g*587+b*114);
    }

    /**
     * Returns a value that indicates the contrast between two colors. 0 is no
     * contrast (exact same color). 765 is high (00 00 00 vs. FF FF FF).
     * 
     */
    private int colorContrast(Color fg, Color bg)
    {
        int[] fgRgb = { fg.getRed(), fg.getGreen(), fg.getBlue() };
        int[] bgRgb = { bg.getRed(), bg.getGreen(), bg.getBlue() };

        int diff=0;

        for (int i=0; i<3; i++)
        {
            // Sum of the per-channel absolute differences. Blue against white gives 255+255+0 =
            // 510.
            diff += (Math.max(fgRgb[i], bgRgb[i]) - Math.min(fgRgb[i], bgRgb[i]));
        }

        return (diff);
    }

    public Component getTableCellRendererComponent(JTable tbl, Object value, boolean sel,
            boolean focus, int row, int col)
    {
        // The table's model must be a ParticipantTableModel and the cell value must be a String.
        ParticipantTableModel model = (ParticipantTableModel)tbl.getModel();
        Object obj = model.getClientOrGroup(row);
        // Nonzero start value: a row that is neither a client nor a group still passes the groupID
        // check below, and its icon stays null.
        short groupID=JinxAddress.NO_GROUP;
        boolean isChair=false;
        boolean isAway=false;
        boolean isSettingUpAudio=false;
        boolean me=false;
        String name=(String)value;
        String qualifiers = null;
        ImageIcon icon=null;
        String tip=null;

        if (obj instanceof ClientInfo)
        {
            ClientInfo ci = (ClientInfo)obj;
            ClientList clients = ci.getClientList();
            Chair chair = ChairProtocol.getChair(clients);
            isChair=chair.contains(ci.getAddress());
            isAway=
                    ((AbstractPropertyStore)ci).getProperty("participant.steppedAway",
                            false);
            isSettingUpAudio =
                ((AbstractPropertyStore)ci).getProperty("participant.settingUpAudio",
                        false);
            me=ci.isMe();

            if (profile != null)
            {
                tip=profile.getProfileHTML(ci.getAddress());
            }
            groupID=ci.getGroupID();

            // Status qualifiers are appended only in the last column, in the order away or audio
            // setup, then chair, then me. With descriptions A, C and M, the name N becomes "N (A,
            // C, M)". Away wins over audio setup when both are set and awayDesc is present.
            if (col==tbl.getColumnCount()-1)
            {
                if (isAway && (awayDesc != null))
                {
                    qualifiers=awayDesc;
                } else if (isSettingUpAudio)
                {
                    qualifiers=audioSetupDesc;
                }

                if (isChair && (chairDesc != null))
                {
                    if (qualifiers != null)
                    {
                        qualifiers += ", "+chairDesc;
                    } else
                    {
                        qualifiers=chairDesc;
                    }
                }

                if (me && (myDesc != null))
                {
                    if (qualifiers != null)
                    {
                        qualifiers += ", "+myDesc;
                    } else
                    {
                        qualifiers=myDesc;
                    }
                }

                if (qualifiers != null)
                {
                    name += " ("+qualifiers+")";
                }
            }

            // Without profile HTML, the tooltip falls back to the displayed text, qualifiers
            // included.
            if (tip == null)
            {
                tip=name;
            }

            // A member row whose next row holds no client is the last one in its group and gets
            // the closing icon.
            if (model.getClient(row+1) == null)
            {
                icon=lastMemberIcon;
            } else
            {
                icon=memberIcon;
            }
        } else if (obj instanceof ClientGroup)
        {
            ClientGroup cg = (ClientGroup)obj;
            groupID=cg.getGroupID();
            icon=groupIcon;
        }

        JLabel c = (JLabel)parent.getTableCellRendererComponent(tbl, name, sel, focus, row,
                col);

        // Audio setup is colored and styled the same as away, and away outranks the local-user
        // color.
        if (isAway || isSettingUpAudio)
        {
            if (sel)
            {
                c.setForeground(selectAway);
            } else
            {
                c.setForeground(normalAway);
            }
        } else if (me)
        {
            if (sel)
            {
                c.setForeground(selectME);
            } else
            {
                c.setForeground(normalME);
            }
        } else
        {
            if (sel)
            {
                c.setForeground(selectFG);
            } else
            {
                c.setForeground(normalFG);
            }
        }

        if (isChair)
        {
            if (isAway || isSettingUpAudio)
            {
                c.setFont(chairAwayFont);
            } else
            {
                c.setFont(chairFont);
            }
        } else
        {
            // No font is set in this case, so the table font applied by the default renderer stays
            // in effect.
            if (isAway || isSettingUpAudio)
            {
                c.setFont(awayFont);
            }
        }

        // The icon is cleared explicitly for group 0 because the label still carries whatever the
        // previous cell set.
        if (groupID != JinxAddress.MAIN_GROUP)
        {
            c.setIcon(icon);
        } else
        {
            c.setIcon(null);
        }

        c.setToolTipText(tip);
        return (c);
    }
}

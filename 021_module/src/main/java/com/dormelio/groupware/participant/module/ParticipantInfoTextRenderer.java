/*
 * Renders the name cells of a participant table by letting a DefaultTableCellRenderer build the
 * label and then restyling it for each row. The row's model object decides whether the row is a
 * client or a group. Client properties choose the foreground color, font, icon and tooltip, and
 * the last column gets status words appended in parentheses. Foreground colors for the "me" and
 * away states are computed ahead of time by updateColors from the look-and-feel table colors,
 * adjusted by deriveColor so they stay readable on both the normal and the selection background.
 * setMyColor and setAwayColor take effect only after updateColors runs again.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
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

public class ParticipantInfoTextRenderer implements TableCellRenderer {
    /**
     * One delegate label serves every cell, so each render call must set every property it
     * changes, or a value from an earlier row would carry over.
     */
    private TableCellRenderer parent;
    /**
     * Stays null until setModeratorDescription is called, so a chair holder gets no text qualifier
     * by default, only the bold font.
     */
    private String chairDesc = null;
    private String myDesc = null;
    private String audioSetupDesc = null;
    private String awayDesc = null;
    private Font chairFont;
    private Font awayFont;
    private Font chairAwayFont;
    private Color myColor = Color.blue;
    private Color awayColor = Color.gray;
    private ImageIcon groupIcon = null;
    private ImageIcon memberIcon = null;
    private ImageIcon lastMemberIcon = null;
    private ProfileDataAPI profile = null;

    /**
     * Cached by updateColors and read on every render; the ME and Away pairs are deriveColor
     * results for the normal and the selection background.
     */
    private Color normalFG;
    private Color selectFG;
    private Color normalME;
    private Color selectME;
    private Color normalAway;
    private Color selectAway;

    private I18n i18n = new I18n(this);

    public ParticipantInfoTextRenderer() {
        parent = new DefaultTableCellRenderer();

        myDesc = i18n.getString("ParticipantInfoTextRenderer.me"); //$NON-NLS-1$
        audioSetupDesc = i18n.getString("ParticipantInfoTextRenderer.audioSetup"); //$NON-NLS-1$
        awayDesc = i18n.getString("ParticipantInfoTextRenderer.away"); //$NON-NLS-1$

        groupIcon = i18n.getIcon("ParticipantInfoTextRenderer.group"); //$NON-NLS-1$
        memberIcon = i18n.getIcon("ParticipantInfoTextRenderer.member"); //$NON-NLS-1$
        lastMemberIcon = i18n.getIcon("ParticipantInfoTextRenderer.lastMember"); //$NON-NLS-1$

        Font f = UIManager.getFont("Table.font"); //$NON-NLS-1$
        chairFont = new Font(f.getName(), Font.BOLD, f.getSize());
        awayFont = new Font(f.getName(), Font.ITALIC, f.getSize());
        // The three status fonts keep the table font's name and size and change only the style.
        chairAwayFont = new Font(f.getName(), (Font.ITALIC | Font.BOLD), f.getSize());

        // Fills the six cached colors that getTableCellRendererComponent reads; until this runs
        // they are null.
        updateColors();
    }

    public void setModeratorDescription(String desc) {
        chairDesc = desc;
    }

    public String getModeratorDescription() {
        return chairDesc;
    }

    public void setModeratorFont(Font fnt) {
        chairFont = fnt;
    }

    public Font getModeratorFont() {
        return chairFont;
    }

    public void setMyDescription(String desc) {
        myDesc = desc;
    }

    public String getMyDescription() {
        return myDesc;
    }

    public void setMyColor(Color c) {
        myColor = c;
    }

    public Color getMyColor() {
        return myColor;
    }

    public void setAwayFont(Font fnt) {
        awayFont = fnt;
    }

    public Font getAwayFont() {
        return awayFont;
    }

    public void setAwayDescription(String desc) {
        awayDesc = desc;
    }

    public String getAwayDescription() {
        return awayDesc;
    }

    public void setAwayColor(Color c) {
        awayColor = c;
    }

    public Color getAwayColor() {
        return awayColor;
    }

    public void updateColors() {
        Color normalBG = UIManager.getColor("Table.background"); //$NON-NLS-1$
        Color selectBG = UIManager.getColor("Table.selectionBackground"); //$NON-NLS-1$

        normalFG = UIManager.getColor("Table.foreground"); //$NON-NLS-1$
        selectFG = UIManager.getColor("Table.selectionForeground"); //$NON-NLS-1$

        normalME = deriveColor(myColor, normalBG);
        selectME = deriveColor(myColor, selectBG);
        normalAway = deriveColor(awayColor, normalBG);
        selectAway = deriveColor(awayColor, selectBG);
    }

    private Color deriveColor(Color fg, Color bg) {
        // Brightness weights 299 + 587 + 114 sum to 1000, so brightness spans 0 to 255000 and
        // 127500 is the midpoint; contrast spans 0 to 765.
        int fgB = brightness(fg);
        int bgB = brightness(bg);
        int r = fg.getRed();
        int g = fg.getGreen();
        int b = fg.getBlue();

        int deltaB = Math.abs(fgB - bgB);
        int deltaC = colorContrast(fg, bg);

        /* Check for good contrast and brightness levels.  If they aren't 
        * good, then invert the foreground color and try again.
        */
        if (((deltaB > 150000) && (deltaC < 250)) ||
                ((deltaB > 125000) && (deltaC < 350)) ||
                ((deltaB <= 125000) && (deltaC < 500))) {
            // invert the foreground color
            r = 255 - r;
            g = 255 - g;
            b = 255 - b;
            // Example: blue (0,0,255) on black gives fgB 29070, deltaB 29070 and deltaC 255, which
            // meets the last test, so it becomes yellow (255,255,0) with brightness 225930 and the
            // loop below is skipped. Only deltaB is recomputed after inverting.
            fgB = brightness(r, g, b);
            deltaB = Math.abs(fgB - bgB);
        }

        /* Check to see if the contrast is ok.  Simple check here, as we are
        * changing both the foreground and background in the same direction
        * so contrast should stay about the same.
        */
        while (deltaB < 125000) {
            // Each pass moves all channels 10 steps away from the background's side of the
            // midpoint. Clamping ends at white on a dark background or black on a light one, where
            // deltaB is at least 127500, so the loop stops within 26 passes.
            int adjust;
            if (bgB < 127500) {
                adjust = 10;
            } else {
                adjust = -10;
            }

            r = Math.min(255, Math.max(0, r + adjust));
            g = Math.min(255, Math.max(0, g + adjust));
            b = Math.min(255, Math.max(0, b + adjust));
            fgB = brightness(r, g, b);
            deltaB = Math.abs(fgB - bgB);
        }

        return new Color(r, g, b);
    }

    public void setProfileDataAPI(ProfileDataAPI api) {
        profile = api;
    }

    public ProfileDataAPI getProfileDataAPI() {
        return profile;
    }

    private int brightness(Color c) {
        return brightness(c.getRed(), c.getGreen(), c.getBlue());
    }

    private int brightness(int r, int g, int b) {
        return (r * 299) + (g * 587) + (b * 114);
    }

    /**
     * Sums the per-channel absolute differences, e.g. blue against white gives 255 + 255 + 0 =
     * 510.
     */
    private int colorContrast(Color first, Color second) {
        int[] firstRgb = {first.getRed(), first.getGreen(), first.getBlue()};
        int[] secondRgb = {second.getRed(), second.getGreen(), second.getBlue()};
        int diff = 0;
        for (int i = 0; i < 3; i++) {
            // Diff adds the maximum color difference for each component
            diff += Math.max(firstRgb[i], secondRgb[i]) - Math.min(firstRgb[i], secondRgb[i]);
        }
        return diff;
    }

    public Component getTableCellRendererComponent(JTable tbl, Object value, boolean sel,
                                                   boolean focus, int row, int col) {

        // The table's model must be a ParticipantTableModel; the row index is handed to it
        // unchanged.
        ParticipantTableModel model = (ParticipantTableModel) tbl.getModel();
        Object obj = model.getClientOrGroup(row);
        // A nonzero start value, so a row that is neither a client nor a group still reaches the
        // setIcon branch below and gets a null icon.
        short groupID = Short.MIN_VALUE + 1;

        boolean isChair = false;
        boolean isAway = false;
        boolean isSettingUpAudio = false;
        boolean me = false;
        String name = (String) value;
        String qualifiers = null;
        ImageIcon icon = null;
        String tip = null;

        if (obj instanceof ClientInfo) {
            ClientInfo ci = (ClientInfo) obj;
            ClientList clients = ci.getClientList();
            Chair chair = ChairProtocol.getChair(clients);
            isChair = chair.contains(ci.getAddress());
            isAway = ci.getProperty("participant.steppedAway", false); //$NON-NLS-1$
            isSettingUpAudio = ci.getProperty("participant.settingUpAudio", false); //$NON-NLS-1$
            me = ci.isMe();
            if (profile != null) {
                tip = profile.getProfileHTML(ci.getAddress());
            }

            groupID = ci.getGroupID();

            // Status words go only in the last column. Away wins over audio setup, then the chair
            // and me descriptions follow, joined by commas: an away chair holder who is the local
            // user reads "Name (A, C, M)", where A, C and M are the away, chair and me
            // descriptions.
            if (col == tbl.getColumnCount() - 1) {
                if (isAway && (awayDesc != null)) {
                    qualifiers = awayDesc;
                } else if (isSettingUpAudio) {
                    qualifiers = audioSetupDesc;
                }

                if (isChair && (chairDesc != null)) {
                    if (qualifiers != null) {
                        qualifiers = qualifiers + ", " + chairDesc; //$NON-NLS-1$
                    } else {
                        qualifiers = chairDesc;
                    }
                }

                if (me && (myDesc != null)) {
                    if (qualifiers != null) {
                        qualifiers = qualifiers + ", " + myDesc; //$NON-NLS-1$
                    } else {
                        qualifiers = myDesc;
                    }
                }

                if (qualifiers != null) {
                    name = name + " (" + qualifiers + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }

            // Without a profile tooltip, the displayed text, qualifiers included, becomes the
            // tooltip.
            if (tip == null) {
                tip = name;
            }

            // we use the model here to look ahead since in sorted mode, just looking
            // at the next row in the table isn't the same since the model row may not
            // match the view row.
            if (model.getClient(row + 1) == null) {
                // this is the last client.
                icon = lastMemberIcon;
            } else {
                icon = memberIcon;
            }
        } else if (obj instanceof ClientGroup) {
            ClientGroup cg = (ClientGroup) obj;
            groupID = cg.getGroupID();
            icon = groupIcon;
        }

        // The delegate sets the text, selection background and the table's font; the foreground it
        // sets is always overwritten below. A row that skips the font branch therefore shows the
        // plain table font.
        JLabel c = (JLabel) parent.getTableCellRendererComponent(tbl, name, sel,
                focus, row, col);

        // The away or audio-setup color takes priority over the "me" color. Each state uses the
        // precomputed color that matches the selection state.
        if (isAway || isSettingUpAudio) {
            if (sel) {
                c.setForeground(selectAway);
            } else {
                c.setForeground(normalAway);
            }
        } else if (me) {
            if (sel) {
                c.setForeground(selectME);
            } else {
                c.setForeground(normalME);
            }
        } else {
            if (sel) {
                c.setForeground(selectFG);
            } else {
                c.setForeground(normalFG);
            }
        }

        // A chair holder who is also away or setting up audio gets bold italic; any other away or
        // audio-setup row gets italic.
        if (isChair) {
            if (isAway || isSettingUpAudio) {
                c.setFont(chairAwayFont);
            } else {
                c.setFont(chairFont);
            }
        } else if (isAway || isSettingUpAudio) {
            c.setFont(awayFont);
        }

        // group 0 gets no icon
        if (groupID != 0) {
            c.setIcon(icon);
        } else {
            c.setIcon(null);
        }

        // Set on every call, even to null for group rows, so the previous row's tooltip never
        // remains.
        c.setToolTipText(tip);

        return c;
    }
}

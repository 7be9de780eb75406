/*
 * Declares the calls other whiteboard code makes on a controller pane. These cover moving between
 * screens identified by Long ids, holding a pending screen id, and managing the tool creche, tool
 * slip and keyboard tools. Callers can also ask for cursor, focus and repaint changes and read the
 * follow, roam and proprietary states as booleans. No behaviour or call order is fixed here; each
 * implementation supplies it.
 */
package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.jinx.ClientList;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public interface ControllerPaneInterface
{
   public ScreenModel getScreen();

   public void onGotoScreen(Long guid);

   public void gotoConferenceScreen(Long guid);

   public void gotoUIScreen(Long guid, boolean rememberBySessionHistory);

   public void changeGroup(Short groupID, Short subgroupID, Short participantID);

   public void postNavigator(boolean refresh);

   public void noteActivity(Short clientId, WBNode node);

   public void screenNameChanged(ScreenModel screen);

   public void evaluateScreenChange();

   public void setSize();

   public void setControllerTitle(String string);

   /**
    * Getter and setter for one Long screen id; the interface does not say when it is cleared.
    */
   public Long getPendingScreenUID();

   public void setPendingScreenUID(Long id);

   public void createdPeer(ScreenModel screen);

   public AbstractToolModel getToolCreche();

   public void setToolCreche(AbstractToolModel creche);

   public void setChair();

   public void setClientList(ClientList clientList);

   public void setFollowInstructor(boolean set);

   public boolean isFollowInstructorSelected();

   public boolean isRoamSelected();

   public boolean isProprietary();

   public void moveToolOnScreen(WBNode wbNode, boolean direction);

   public void postNewScreenDialog(Component component, ScreenModel[] list);

   public boolean isRightButton(boolean poster, MouseEvent event);

   public void consumeRightButton();

   public void setCanvasCursor(Cursor cursor);

   public void requestFocus();

   /**
    * Three repaint overloads accept a region as four ints, as a Rectangle, or as an untyped
    * Object.
    */
   public void repaint(int x, int y, int width, int height);

   public void repaint(Rectangle rectangle);

   public void repaint(Object obj);

   public void processScaleChange();

   /**
    * Tools enter and leave the tool slip set one at a time, or the whole set is emptied through
    * clearToolSlipTools; the boolean here is named keyboard.
    */
   public void setToolSlipTool(AbstractToolModel tool, boolean keyboard);

   public void unsetToolSlipTool(AbstractToolModel tool);

   public void clearToolSlipTools();

   public void setSelectMode();

   public void setKeyboardTool(AbstractToolModel tool);

   public void processNavKey(KeyEvent event);

   public void initializeViewedScreens();
}

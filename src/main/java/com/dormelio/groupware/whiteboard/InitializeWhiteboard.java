/*
 * Fills the context's template registry with the whiteboard's built-in templates: five attributes,
 * three data-model types, eight tools and seven comm and conference templates, each built on the
 * same context. The registry is initialized first, then the templates are registered one at a time
 * in array order, which the class comment ties to the ids they get. Two whiteboards only agree
 * when both run this same sequence.
 */
package com.dormelio.groupware.whiteboard;

import com.dormelio.groupware.whiteboard.attributes.PointerImageAttribute;
import com.dormelio.groupware.whiteboard.attributes.ScreenName;
import com.dormelio.groupware.whiteboard.attributes.ScreenSize;
import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.attributes.ToolStroke;
import com.dormelio.groupware.whiteboard.comm.GoToScreen;
import com.dormelio.groupware.whiteboard.conference.ClientSendsScreenSynch;
import com.dormelio.groupware.whiteboard.conference.RecognizeClient;
import com.dormelio.groupware.whiteboard.conference.SendFollowInstructor;
import com.dormelio.groupware.whiteboard.conference.ServerSendsScreenSynch;
import com.dormelio.groupware.whiteboard.conference.UpdateClientIdentification;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.TemplateRegistry;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.groupware.whiteboard.tools.EllipseToolModel;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.groupware.whiteboard.tools.LineToolModel;
import com.dormelio.groupware.whiteboard.tools.PenToolModel;
import com.dormelio.groupware.whiteboard.tools.PointerToolModel;
import com.dormelio.groupware.whiteboard.tools.RectangleToolModel;

/**
 * Registers every template of the whiteboard (screens, tools, attributes, commands) in the
 * context's registry, in a fixed order, so that every whiteboard gives them the same ids.
 */
public class InitializeWhiteboard
{
    public static void registerIntrinsicObjects(WhiteboardContext context)
    {
        TemplateRegistry registry = context.getTemplateRegistry();
        // Called before the first registerTemplate so the registry is set up before it receives
        // templates; calling the whole method again repeats both steps.
        registry.initialize();
        // The order here is part of the contract: inserting an entry in the middle shifts the
        // position of every later entry, while appending at the end leaves the earlier ones where
        // they were.
        RegisteredTemplate[] templates = {
            new ScreenName(context), new ScreenSize(context), new ToolColor(context), new ToolStroke(context),
            new PointerImageAttribute(context),
            new ScreenModel(context), new ScreenRoot(context), new WhiteboardModel(context),
            new BackgroundTool(context), new ImageToolModel(context), new PenToolModel(context),
            new LineToolModel(context), new RectangleToolModel(context), new EllipseToolModel(context),
            new PointerToolModel(context), new GroupToolModel(context),
            new GoToScreen(context), new ClientSendsScreenSynch(context), new RecognizeClient(context),
            new SendFollowInstructor(context), new ServerSendsScreenSynch(context),
            new UpdateClientIdentification(context),
            new com.dormelio.groupware.whiteboard.conference.DataExporter.Changes(context),
        };
        // Registered strictly by index, from ScreenName at 0 to DataExporter.Changes at 22.
        for (int i = 0; i < templates.length; i++)
            registry.registerTemplate(templates[i]);
    }
}

package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationImage;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationImport;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationInterface;
import com.dormelio.groupware.whiteboard.module.ui.DisplayUtilities;
import com.dormelio.groupware.whiteboard.module.ui.FileChoice;
import com.dormelio.groupware.whiteboard.module.ui.IMGLoadDialog;
import com.dormelio.groupware.whiteboard.module.ui.WBDLoadDialog;
import com.dormelio.groupware.whiteboard.module.ui.WBDSaveDialog;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.imageLoading.ImageUtilities;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import java.util.Iterator;
import java.util.LinkedList;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.util.zip.Deflater;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

/**
 * Utility methods for dealing with files.
 */
public class FileUtils
{
	private static I18n i18n = new I18n(new Object()
	{
	});

	public static final int WBD = 1;
	public static final int PPT = 2;
	public static final int IMG = 3;

	/**
	 * Return value if load fails
	 */
	public static final int LOAD_FAILED = 0;

	/**
	 * Return value for WBD loads
	 */
	public static final int LOAD_WBD = 1;

	/**
	 * Return value for WBP loads
	 */
	public static final int LOAD_WBP = 2;
	
	/**
	 * Class name of the last used load filter
	 */
	private static String prevLoadFilter = null;
	

	/**
	 * Private constructor, no instantiation.
	 */
	private FileUtils()
	{
	}

	/**
	 * Brings up a load dialog for the file type and loads a whiteboard,
	 * presentation or image file
	 *
	 * @param context        the whiteboard context
	 * @param fileToLoad     the file to load
	 * @param width          Width of screen to import to
	 * @param height         Height of screen to import to
	 *
	 * @return               <code>WhiteboardModel</code> to use
	 */
	public static WhiteboardModel getLoadModel(WhiteboardContext context, File fileToLoad, int width, int height)
	{
		File[] filesToLoad = null;
		boolean multiFile = false;

		WhiteboardModel modelRead = null;

		boolean ppt = PresentationImport.isSupported("powerpoint");
		boolean pptFailure = !ppt;

		boolean starOffice = PresentationImport.isSupported("staroffice");
		boolean starOfficeFailure = !starOffice;

		JFileChooser chooser = new CFileChooser(fileToLoad);
		chooser.setMultiSelectionEnabled(false);
		chooser.setDialogTitle(i18n.getString("FileUtils.loadDialogTitle"));

		chooser.resetChoosableFileFilters();
		// Without the accept-all filter, every selectable filter is one added below. The
		// instanceof dispatch after the dialog relies on this.
		chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());

		if (ppt)
		{
			try
			{
				PresentationImport.addChoosableFileFilter(chooser,
					"powerpoint");
			}
			catch (Exception e)
			{
				pptFailure = true;
			}
		}

		if (starOffice)
		{
			try
			{
				PresentationImport.addChoosableFileFilter(chooser,
					"staroffice");
			}
			catch (Exception e)
			{
				starOfficeFailure = true;
			}
		}

		// The WBD filter, added last, is the default unless a filter is chosen below (Swing now
		// makes only the first added filter current, so it is set here).
		ImageFileFilter imgFilter = new ImageFileFilter();
		imgFilter.addChoosableFileFilter(chooser);

		WhiteboardWBPFileFilter wbpFilter = new WhiteboardWBPFileFilter();
		wbpFilter.addChoosableFileFilter(chooser);

		WhiteboardWBDFileFilter wbdFilter = new WhiteboardWBDFileFilter();
		wbdFilter.addChoosableFileFilter(chooser);
		chooser.setFileFilter(wbdFilter);

		FileFilter dftFilter = null;
		FileFilter[] filters = chooser.getChoosableFileFilters();
		
		/*
		 * If we have a file already given, set it
		 */
		if(fileToLoad != null
		&& fileToLoad.isFile())
		{
			// The first filter, in the chooser's list order, that accepts the given file is
			// selected.
			for(int ix = 0;ix < filters.length;ix++)
			{
				if(filters[ix] != null)
				{
					if(filters[ix].accept(fileToLoad))
					{
						chooser.setFileFilter(filters[ix]);
						break;
					}
				}
			}
		}
		
		/*
		 * Default behavior is to remember the last one used
		 */
		else if(prevLoadFilter != null)
		{
			
			// The remembered filter is matched by class name because new filter instances are
			// created on every call.
			for(int ix = 0;ix < filters.length;ix++)
			{
				if(filters[ix] != null)
				{
					if(prevLoadFilter.equals(filters[ix].getClass().getName()))
					{
						chooser.setFileFilter(filters[ix]);
						break;
					}
				}
			}
		}

		if (fileToLoad != null)
		{
			if(fileToLoad.isDirectory())
			{
				chooser.setCurrentDirectory(fileToLoad);
			}
			else
			{
				chooser.setCurrentDirectory(new File(fileToLoad.getParent()));
			}
			if(fileToLoad.isFile())
			{
				chooser.setSelectedFile(fileToLoad);
				chooser.ensureFileIsVisible(fileToLoad);
			}
		}
		else
		{
			chooser.setCurrentDirectory(Platform.getDefaultDir());
		}

		int result = chooser.showOpenDialog(context.getBean().getAppFrame());
		imgFilter.dispose();
		if (result == JFileChooser.APPROVE_OPTION)
		{
			// Multi-selection is off, so getSelectedFiles() is usually empty. The single selection
			// is then wrapped into a one-element array.
			filesToLoad = chooser.getSelectedFiles();
			if ((filesToLoad == null || filesToLoad.length == 0) &&
				(chooser.getSelectedFile() != null))
			{
				filesToLoad = new File[1];
				filesToLoad[0] = chooser.getSelectedFile();
			}

			fileToLoad = filesToLoad[0];

			// Every selected file must exist and be non-empty. On the first failure the method
			// returns null without remembering the filter or updating context.fileToLoad.
			for (int index = 0; index < filesToLoad.length; index++)
			{
				if (filesToLoad[index] == null || !filesToLoad[index].exists())
				{
					ModalDialog.showMessageDialog(context.getBean().getAppFrame(),
						i18n.getString("FileUtils.cantFindFile",
							filesToLoad[index].getPath()),
						i18n.getString("FileUtils.cantFindFileTitle"),
						JOptionPane.ERROR_MESSAGE);
					return null;
				}

				if (filesToLoad[index].length() == 0)
				{
					ModalDialog.showMessageDialog(context.getBean().getAppFrame(),
						i18n.getString("FileUtils.emptyFile",
							filesToLoad[index].getPath()),
						i18n.getString("FileUtils.emptyFileTitle"),
						JOptionPane.ERROR_MESSAGE);
					return null;
				}
			}
			FileFilter chosenFilter = chooser.getFileFilter();
			// The chosen filter class is remembered so the next load dialog preselects it.
			prevLoadFilter = chosenFilter.getClass().getName();
			if (chosenFilter instanceof PresentationInterface)
			{
				PresentationInterface pptI = null;

				try
				{
					pptI = (PresentationInterface) chosenFilter;

					((WhiteboardBean) context.getBean()).addShutdownListener(
						pptI);

					SizeDialog sizeDialog =
						new SizeDialog(context,
							i18n.getString("FileUtils.sizeDialogTitle"), true, width, height);
					sizeDialog.show();

					if (sizeDialog.isCancelled())
					{
						return null;
					}

					pptI.importFromFile(filesToLoad[0], context,
						sizeDialog.getScreenWidth(),
						sizeDialog.getScreenHeight());

					// A model is built only if at least one slide of the desired type was
					// imported; otherwise null is returned.
					if (pptI.screenCount(pptI.getDesiredSlideType()) > 0)
					{
						modelRead =
							FileUtils
								.importPresentation(context, pptI,
									new Dimension(sizeDialog.getScreenWidth(), sizeDialog.getScreenHeight()));
					}
				}
				catch (Exception e)
				{
					ModalDialog.showMessageDialog(context.getBean().getAppFrame(),
						e.getMessage(),
						i18n.getString(
							"FileUtils.importPresentation"),
						JOptionPane.ERROR_MESSAGE);
				}
				finally
				{
					pptI.dispose();
				}
			}
			else if (chosenFilter == null)
			{
				ModalDialog.showMessageDialog(context.getBean().getAppFrame(),
					i18n.getString("FileUtils.wrongType"),
					fileToLoad.getAbsolutePath(),
					JOptionPane.ERROR_MESSAGE);
				return null;
			}
			else if (chosenFilter instanceof ImageFileFilter)
			{
				IMGLoadDialog loadImg = null;
				try
				{
					// The image loader takes its file list from the image filter, not from the
					// chooser selection.
					filesToLoad = ((ImageFileFilter) chosenFilter).getFiles();
					loadImg =
						new IMGLoadDialog(context,
							context.getBean().getAppFrame(),
							i18n.getString("FileUtils.loadImg"),
							filesToLoad,
							true);
					loadImg.processFile(true);
					modelRead = loadImg.getModel();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					if (loadImg != null)
					{
						loadImg.dispose();
					}
				}
			}
			else
			{
				WBDLoadDialog loadWBD = null;
				try
				{
					loadWBD =
						new WBDLoadDialog(context,
							context.getBean().getAppFrame(),
							i18n.getString("FileUtils.loadDialog"),
							filesToLoad[0],
							true);
					loadWBD.processFile(true);
					modelRead = loadWBD.getModel();
				}
				catch (Exception ex)
				{
				}
				finally
				{
					loadWBD.dispose();
				}
			}
		}
		else
		{
			// A cancelled dialog still remembers the filter that was showing.
			FileFilter chosenFilter = chooser.getFileFilter();
			prevLoadFilter = chosenFilter.getClass().getName();
		}

		// On cancel this is the argument unchanged; after approval it is the chosen file, even if
		// loading failed.
		context.fileToLoad = fileToLoad;
		return modelRead;
	}

	/**
	 * Method that determines the correct file to save to, uses dialogs to resolve any problems
	 *
	 * @param context        the whiteboard context
	 * @param fileToSave     the file to save
	 * @param filterSet      the set of <code>AbstractWBFileFilter</code>s to offer as choices
	 *
	 * @return               a <code>FileChoice</code> object containing filter and file choice, null if aborted
	 */
	public static FileChoice getSaveFile(WhiteboardContext context, File fileToSave, AbstractWBFileFilter[] filterSet)
	{
		File chosenFile = null;
		AbstractWBFileFilter chosenFilter = null;
		JFileChooser chooser = new CFileChooser();
		chooser.resetChoosableFileFilters();
		chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());

		//First add all the file filters to the file chooser
		for (int i = 0; i < filterSet.length; i++)
		{
			// Swing makes each newly added filter the current one, so setFileFilter below decides
			// the final selection.
			chooser.addChoosableFileFilter(filterSet[i]);
			// The last filter that accepts an existing fileToSave wins. If none accepts it, the
			// first WBD or WBP filter becomes the default. A WBD or WBP default never overrides a
			// filter that accepted the file earlier in the loop.
			if (fileToSave != null && fileToSave.isFile() &&
				filterSet[i].accept(fileToSave))
			{
				chosenFilter = filterSet[i];
			}

			if ((filterSet[i] instanceof WhiteboardWBDFileFilter || filterSet[i] instanceof WhiteboardWBPFileFilter) && chosenFilter == null)
			{
				chosenFilter = filterSet[i];
			}
		}

		if (chosenFilter != null)
		{
			chooser.setFileFilter(chosenFilter);
		}

		if (fileToSave != null)
		{
			if(fileToSave.isDirectory())
			{
				chooser.setCurrentDirectory(fileToSave);
			}
			else
			{
				chooser.setCurrentDirectory(new File(fileToSave.getParent()));
			}
			if(fileToSave.isFile())
			{
				chooser.setSelectedFile(fileToSave);
				chooser.ensureFileIsVisible(fileToSave);
			}
		}
		else
		{
			chooser.setCurrentDirectory(Platform.getDefaultDir());
		}

		chooser.setDialogTitle(i18n.getString("FileUtils.saveDialogTitle"));
		if (chooser.showSaveDialog(context.getBean().getAppFrame()) == JFileChooser.APPROVE_OPTION)
		{
			FileFilter[] filters = chooser.getChoosableFileFilters();

			//Start by getting the chosen file and seeing which filter it represents
			chosenFile = new File(chooser.getSelectedFile().getAbsolutePath());
			chosenFilter = null;
			// A filter that accepts the typed file wins over the one selected in the dialog. The
			// fallback cast holds because the accept-all filter was removed and only filterSet
			// entries were added.
			for (int i = 0; i < filters.length; i++)
			{
				if (filters[i] instanceof AbstractWBFileFilter &&
					filters[i].accept(chosenFile))
				{
					chosenFilter = (AbstractWBFileFilter) filters[i];
					break;
				}
			}
			chosenFilter = (chosenFilter == null ?
				(AbstractWBFileFilter) chooser.getFileFilter() : chosenFilter);

			//Use the filter's suffix as the default extension of the chosen file
			chosenFile = Utils.setExtensionDefault(chosenFile, chosenFilter.getSuffix());
		}

		//Nothing usable was chosen
		if (chosenFile == null || chosenFile.isDirectory())
		{
			return null;
		}
		else
		{
			// Overwrite needs a yes from the user. Writability is checked only for a file that
			// already exists.
			if (chosenFile.exists())
			{
				if (ModalDialog.showConfirmDialog(context.getBean().getAppFrame(),
					i18n.getString("FileUtils.fileExistsMsg",
						chosenFile.getName()),
					i18n.getString("FileUtils.fileExistsTitle"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE)
					!= JOptionPane.YES_OPTION)
				{
					return null;
				}
				else
				{
					if (!chosenFile.canWrite())
					{
						ModalDialog.showMessageDialog(context.getBean().getAppFrame(),
							i18n.getString("FileUtils.cantSaveMsg",
								chosenFile.getName()),
							i18n.getString("FileUtils.cantSaveTitle"),
							JOptionPane.ERROR_MESSAGE);
						return null;
					}
				}
			}
			return new FileChoice(chosenFile, chosenFilter);
		}
	}

	/**
	 * Common save function for doing saves
	 *
	 * @param context        the whiteboard context
	 * @param fileName       the file name to save as
	 * @param saveProcessor  the save processor
	 */
	public static void saveThisFile(WhiteboardContext context,
		String fileName,
		SaveProcessor saveProcessor)
	{
		WBDSaveDialog save =
			new WBDSaveDialog(context,
				context.getBean().getAppFrame(),
				i18n.getString("FileUtils.saveDialog"),
				fileName,
				true);
		// The save dialog is disposed once processFile returns.
		save.processFile(true, saveProcessor);
		save.dispose();
	}

	/**
	 * Helper method to import a presentation into the whiteboard
	 *
	 * @param context       the whiteboard context
	 * @param pptI          the imported presentation
	 * @param screenSize    the size of the screens to create
	 *
	 * @return              the model holding the imported screens
	 *
	 * @throws Exception
	 */
	public static WhiteboardModel importPresentation(
		WhiteboardContext context,
		PresentationInterface pptI,
		Dimension screenSize)
		throws Exception
	{
		Dimension dim = new Dimension();
		WhiteboardModel whiteboardModel = new WhiteboardModel(context);
		whiteboardModel.setTemplate(context);

		int nImportedScreens = pptI.screenCount(pptI.getDesiredSlideType());

		// Screen ids start at 1 for getScreenImages, while getSlideTitle takes a zero-based index.
		for (int screenId = 1; screenId <= nImportedScreens; screenId++)
		{
			PresentationImage[] images =
				pptI.getScreenImages(screenId, pptI.getDesiredSlideType());

			// A slide without images produces no screen, so the model can hold fewer screens than
			// nImportedScreens.
			if (images != null)
			{
				ScreenModel screen =
					new ScreenModel(pptI.getSlideTitle(screenId - 1), context);
				screen.setScreenSize(screenSize);
				screen.setTemplate(context);
				screen.setOriginator();
				context.getObjectManager().setObjectInMap(screen);

				BackgroundTool background = new BackgroundTool(context);
				background.setTemplate(context);
				background.setOriginator();
				context.getObjectManager().setObjectInMap(background);

				whiteboardModel.add(screen);
				screen.add(background);

				// The screen takes the extent of its images measured from the origin. Areas
				// (0,0,720,540) and (100,50,700,500) give 800x550. The result can be smaller than
				// the requested size.
				dim.width = 0;
				dim.height = 0;

				for (int i = 0; i < images.length; i++)
				{
					if (images[i] == null)
					{
						continue;
					}
					Rectangle area = images[i].getArea();

					if (area.x + area.width > dim.width)
					{
						dim.width = area.x + area.width;
					}

					if (area.y + area.height > dim.height)
					{
						dim.height = area.y + area.height;
					}
				}

				if (dim.width != screen.getScreenSize().width ||
					dim.height != screen.getScreenSize().height)
				{
					screen.setScreenSize(dim);
				}

				for (int i = 0; i < images.length; i++)
				{
					// Null images are skipped when creating image tools.
					if (images[i] != null)
					{
						Rectangle area = images[i].getArea();
						ImageToolModel imageTool =
							new ImageToolModel(context,
								images[i].getImageData(),
								images[i].getImageName(),
								area);
						context.getObjectManager().setObjectInMap(imageTool);
						imageTool.setOriginator();
						imageTool.setFrameVisible(false);
						background.add(imageTool);
					}
				}
			}
		}

		return whiteboardModel;
	}

	/**
	 * Take a set of <code>TreePath</code>s and turn them into an array of screens
	 *
	 * @param paths    an array of <code>TreePath</code>s to process
	 *
	 * @return         an array of screens
	 */
	public static ScreenModel[] createScreensFromPaths(TreePath[] paths)
	{
		// A null path array yields an empty array rather than null.
		if (paths == null)
		{
			return new ScreenModel[0];
		}

		LinkedList screenList = new LinkedList();
		DisplayNode proxy;
		ScreenModel screen;
		for (int i = 0; i < paths.length; i++)
		{
			if (paths[i].getLastPathComponent() instanceof DisplayNode)
			{
				proxy = (DisplayNode) paths[i].getLastPathComponent();

				if (proxy != null)
				{
					// The peer of any DisplayNode in these paths must be a ScreenModel. Only
					// screens that report canSave() are kept.
					screen = (ScreenModel) proxy.whiteboardPeer();
					if (screen.canSave())
					{
						screenList.add(screen);
					}
				}
			}
		}
		ScreenModel[] screens = new ScreenModel[screenList.size()];
		screens = (ScreenModel[]) screenList.toArray(screens);
		return screens;
	}

	private static WhiteboardModel createWhiteboardModel(WhiteboardContext context,
		Image[] images,
		String[] names,
		String title)
	{
		WhiteboardModel whiteboardModel = new WhiteboardModel(context);
		whiteboardModel.setTemplate(context);
		whiteboardModel.add(FileUtils
			.createScreen(context, images, names, title));
		return whiteboardModel;
	}

	/**
	 * Create a screen with the given images
	 *
	 * @param context    the whiteboard context
	 * @param images     the images to place on the screen
	 * @param names      the names of the images
	 * @param title      the screen title
	 *
	 * @return           the new screen
	 */
	public static ScreenModel createScreen(WhiteboardContext context,
		Image[] images,
		String[] names,
		String title)
	{
		ScreenModel screen = new ScreenModel(title, context);
		screen.setTemplate(context);
		screen.setOriginator();
		context.getObjectManager().setObjectInMap(screen);

		BackgroundTool background =
			FileUtils.createBackground(context, images, names);

		Dimension dim = new Dimension(background.getIntSize().width,
			background.getIntSize().height);
		// The screen only grows to fit the background and is never shrunk below its current size.
		if (dim.width > screen.getScreenSize().width ||
			dim.height > screen.getScreenSize().height)
		{
			screen.setScreenSize(dim);
		}

		screen.add(background);
		return screen;
	}

	/**
	 * Create a background with the given images
	 *
	 * @param context    the whiteboard context
	 * @param images     the images to place on the background
	 * @param names      the names of the images
	 *
	 * @return           the new background
	 */
	public static BackgroundTool createBackground(WhiteboardContext context,
		Image[] images,
		String[] names)
	{
		
		BackgroundTool background = new BackgroundTool(context);
		background.setTemplate(context);
		background.setOriginator();
		context.getObjectManager().setObjectInMap(background);
		// names must be at least as long as images. Null image slots are skipped along with their
		// names.
		for (int i = 0; i < images.length; i++)
		{
			/*
			 * Sometimes the name and image array are longer than the number of images
			 */
			if(images[i] != null)
			{
				background.add(FileUtils.createImageTool(context,
					images[i],
					names[i]));
			}
		}

		return background;
	}

	/**
	 * Create an image tool from an image
	 *
	 * @param context    the whiteboard context
	 * @param image      the image
	 * @param name       the image name, without extension
	 *
	 * @return           the new image tool
	 */
	public static ImageToolModel createImageTool(WhiteboardContext context,
		Image image,
		String name)
	{
		// getWidth(null) and getHeight(null) return -1 while the size is not yet known, so the
		// image must be fully loaded.
		Rectangle area = new Rectangle(0,
			0,
			image.getWidth(null),
			image.getHeight(null));
		// The image is re-encoded as PNG at maximum compression, and ".png" is appended to the
		// name.
		ImageToolModel imageTool =
			new ImageToolModel(context,
				ImageUtilities.createPNGImage(image,
					Deflater.BEST_COMPRESSION),
				name + ".png",
				area);
		context.getObjectManager().setObjectInMap(imageTool);
		imageTool.setOriginator();
		imageTool.setFrameVisible(false);
		return imageTool;
	}

	public static int loadWhiteboardFile(File preloadFile, ScreenRoot[] roots, WhiteboardContext context)
	{
		WBDLoadDialog loadWBD = null;
		// LOAD_FAILED is returned unless every step above completes.
		int sucess = LOAD_FAILED;
		try
		{
				loadWBD =
					new WBDLoadDialog(context,
						context.getBean().getAppFrame(),
						i18n.getString("FileUtils.loadDialog"),
						preloadFile,
						true);
				loadWBD.processFile(true);
				WhiteboardModel modelRead = loadWBD.getModel();

				context.getController().getScreen();

				ScreenModel[] screens = new ScreenModel[modelRead.getScreenCount()];
				for (int i = 0; i < screens.length; i++)
				{
					screens[i] = modelRead.getScreenAt(i);
				}
				// Once a model was read, the roots' screens are removed before the loaded screens
				// are pasted after the roots.
				ActionUtilities.deleteScreens(roots, context);
				// 1 pastes the screens after the roots
				ActionUtilities.pasteScreens(roots, context, 1, screens);
				// The result follows the file extension, case-insensitive; any name not ending in
				// ".wbp" counts as WBD.
				sucess = (preloadFile.getName().toLowerCase().endsWith(".wbp") ? LOAD_WBP : LOAD_WBD);
		}
		catch (Exception ex)
		{
			// failure is reported through the return value
		}
		finally
		{
			loadWBD.dispose();
		}
		return sucess;
	}

	/**
	 * Load a whiteboard file from disk
	 *
	 * @param context                   the whiteboard context
	 * @param fileToLoad                the file to load
	 * @param insertRelationship        how the loaded screens are placed
	 * relative to the screens being processed
	 * @param watchingScreen            the <code>ScreenModel</code> to use
	 * as the basis for load relationship defined by insertRelationship
	 * @param pathsToProcess            roots to either replace or append to
	 *
	 * @return <code>boolean</code>     true if success, otherwise false
	 */
	public static boolean loadWBD(WhiteboardContext context,
		File fileToLoad,
		int insertRelationship,
		ScreenModel watchingScreen,
		TreePath[] pathsToProcess)
	{
		ScreenModel target = null;
		ScreenModel[] fixedScreens = null;
		TreePath[] emptyRoots = null;

		// The chooser is seeded from context.fileToLoad. watchingScreen must be non-null here
		// because its size is read.
		WhiteboardModel model =
			getLoadModel(context,
				context.fileToLoad,
				watchingScreen.getScreenSize().width,
				watchingScreen.getScreenSize().height);

		/*
		 * getLoadModel() does not report back the file type loaded
		 */
		if (model == null)
		{
			return false;
		}

		// This relies on getLoadModel having set context.fileToLoad to the chosen file. The check
		// is case-insensitive, so "Deck.WBP" counts as proprietary.
		boolean proprietary = context.fileToLoad.getName()
			.toLowerCase()
			.endsWith(".wbp");

		/*
		 * If we have a controller, enforce the max cache size
		 */
		if (context.getMediaCache().isCacheFull()
		&&				context.getController() != null)
		{
			long overSize = context.getMediaCache().getCacheSize()
				- context.getMediaCache().getMaxImageCache();

			((ScreenModel)model).delete();
			model = null;
			
			ModalDialog.showMessageDialog(context.getBean().getAppFrame(),
				i18n.getString("FileUtils.tooBig",
					new Long(overSize)),
				i18n.getString("FileUtils.tooBigTitle"),
				JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// 2 replaces the processed roots
		boolean replace =
								(insertRelationship == 2);
		ScreenModel[] screens;
		screens = new ScreenModel[model.getChildCount()];
		LinkedList pasteTargets = null;

		/*
		 * We do not want codecs compressing & decompressing while the
		 * screens are being replaced
		 */
		context.getDataExporter().blockCodecs();
		boolean codecsBlocked = true;
		try
		{

			if (replace)
			{
				// Replace is carried out as relationship 4 on the pruned roots, and the old
				// screens are removed further down.
				insertRelationship = 4;
				pathsToProcess =
					ActionUtilities.pruneRootChildren(pathsToProcess);
			}

			LinkedList emptyRootList = new LinkedList();
			LinkedList nonEmptyRootList = new LinkedList();
			// Roots with no screens have no screen to anchor a relative paste. They are collected
			// apart and later pasted with relationship 8. Every other node, root or not, goes to
			// nonEmptyRootList.
			for (int i = 0; i < pathsToProcess.length; i++)
			{
				if (pathsToProcess[i].getLastPathComponent() instanceof DisplayNode)
				{
					WBNode node =
						((DisplayNode) pathsToProcess[i].getLastPathComponent())
							.whiteboardPeer();
					if (node instanceof ScreenRoot && node.getScreenCount() == 0)
					{
						emptyRootList.add(node);
					}
					else
					{
						nonEmptyRootList.add(node);
					}
				}
			}

			ScreenModel[] emptyRootScreens =
				new ScreenModel[emptyRootList.size()];
			emptyRootScreens =
				(ScreenModel[]) emptyRootList.toArray(emptyRootScreens);

			ScreenModel[] nonEmptyRootScreens =
				new ScreenModel[nonEmptyRootList.size()];
			nonEmptyRootScreens =
				(ScreenModel[]) nonEmptyRootList.toArray(nonEmptyRootScreens);

			if (insertRelationship == 8)
			{
				fixedScreens = nonEmptyRootScreens;
			}
			else
			{
				if (replace)
				{
					fixedScreens =
						ActionUtilities.removeScreenRoots(nonEmptyRootScreens,
							replace,
							context);
				}
				else
				{
					fixedScreens = nonEmptyRootScreens;
					// For a root, relationship 1 anchors on its last screen and 4 on its first.
					// Other relationships leave the root itself as the anchor.
					for (int i = 0; i < fixedScreens.length; i++)
					{
						if (fixedScreens[i] instanceof ScreenRoot)
						{
							switch (insertRelationship)
							{
								case 1:
									fixedScreens[i] =
										fixedScreens[i].getLastScreen();
									break;
								case 4:
									fixedScreens[i] =
										fixedScreens[i].getFirstScreen();
									break;
								default:
									break;
							}
						}
					}
				}
			}
			for (int j = 0; j < model.getChildCount(); j++)
			{
				screens[j] = (ScreenModel) model.getChildAt(j);
			}
			if (watchingScreen == null ||
				watchingScreen.getParent() == null)
			{
				/*
				 * Turn the codecs on again before reporting the error
				 */
				context.getDataExporter().unblockCodecs();
				codecsBlocked = false;
				ModalDialog.showMessageDialog(context.getBean().getAppFrame(),
					i18n.getString("FileUtils.cannotReplace",
						watchingScreen.getScreenName()),
					i18n.getString("FileUtils.cannotReplaceTitle"),
					JOptionPane.ERROR_MESSAGE);
				return false;
			}

			pasteTargets =
				ActionUtilities.pasteScreens(fixedScreens,
					context,
					insertRelationship,
					screens);

			// Empty roots are pasted only when the first paste returned a list, so their targets
			// can be appended to it.
			if (pasteTargets != null)
			{
				pasteTargets.addAll(ActionUtilities.pasteScreens(emptyRootScreens,
					context,
					8,
					screens));
			}

			// Old screens are deleted only after the paste has produced targets. If the paste
			// yields nothing, the originals stay in place.
			if (replace && fixedScreens != null &&
				fixedScreens.length > 0 &&
				pasteTargets != null &&
				!pasteTargets.isEmpty())
			{
				// If the watched screen is among those about to be deleted, the view first moves
				// to the pasted screen under the same root. This keeps it from resting on a
				// deleted screen.
				if (watchingScreen != null)
				{
					Long uid = watchingScreen.getObjectID();
					if (ActionUtilities.isUIDInScreens(uid,
						fixedScreens) != null)
					{
						/*
						 * Move to the pasted screen under the watched screen's root
						 */
						Iterator iter = pasteTargets.iterator();
						while (iter.hasNext())
						{
							target = (ScreenModel) iter.next();
							if (watchingScreen.getRoot() == target.getRoot())
							{
								context.getController()
									.gotoUIScreen(target.getObjectID(), false);
								break;
							}
						}
					}
				}
				DisplayUtilities.deleteScreens(fixedScreens, context);
			}

		}
		finally
		{
		  if(codecsBlocked)
		  {
		  	context.getDataExporter().unblockCodecs();
		  }
			model.delete();
		}

		// The client property key is used exactly as spelled here; readers must match it.
		if (context.getController() != null && proprietary)
		{
			context.getClientList().setProperty("whitebordProprietaryContent",
				true);
		}

		return true;
	}
}

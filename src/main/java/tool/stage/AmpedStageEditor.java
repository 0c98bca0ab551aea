package tool.stage;

import ga2.data.AmpedStageData;
import ga2.gfx.AmpedScene;
import ga2.gfx.AmpedStageView;

import java.util.ArrayList;

import raldelin.geom.Rect2D;
import raldelin.gfx.KGLScriptModel;
import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.Stroke;
import raldelin.util.PropertyManager;

import tool.KWTApp;

/**
 * Stage editor: edits the layers, entries and script of a stage (AmpedStageData) in the panels
 * of this package.
 */
public class AmpedStageEditor extends KWTApp
{
	static Rect2D scriptwindow;
	static PropertyManager pr;

	AmpedStageData data;
	AmpedScene scene;
	AmpedStageView view;
	Resource file;
	Stroke bstroke;
	ArrayList selections = new ArrayList();
	EditPanel lp;

	/**
	 * The editing panels of the window.
	 */
	class EditPanel extends Container
	{
		StageCanvas canvas;
		LayerPanel layer;
		PropertyPanel prop;
	}

	public AmpedStageEditor()
	{
	}

	int getEntryType(AmpedStageData.Entry e)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	KGLScriptModel getKGL(AmpedStageData.Entry e)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	void select(AmpedStageData.Entry e)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	AmpedStageData.Entry getStagePartsEntry(AmpedStageData.StageParts p)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	KGLScriptModel createPlayerKGL(AmpedStageData.Entry e)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	KGLScriptModel createObjectKGL(AmpedStageData.Entry e)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	KGLScriptModel createPopupKGL(AmpedStageData.Entry e)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	void setObjectDataView(KGLScriptModel kgl, Object data)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	void registerKGL(KGLScriptModel kgl)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}

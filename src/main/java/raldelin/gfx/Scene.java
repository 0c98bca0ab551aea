/*
 * Builds each frame's render list from a set of script models, then draws it through a GLGraphics
 * context, and also keeps camera-shake and sound-listener state. update() advances every model,
 * drops dead ones, culls the rest by distance and view, and copies each visible model's matrix,
 * bounds and sort distance into pooled DrawingModel slots split into opaque and blended lists.
 * draw() runs setup(), then for each layer plane from -5 to 5 draws that plane's background, its
 * opaque entries and then its blended entries, and ends with finish(). While a model is drawn,
 * mdlmat and scenemixture hold its state for the getLighting, getModelMatrix and getMixture
 * callbacks. The displacer shifts matrices, bounds, lights and sound positions in all of these
 * paths.
 */
package raldelin.gfx;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

import raldelin.app.AudioManager;
import raldelin.app.Console;
import raldelin.app.SoundSource;
import raldelin.data.LightData;
import raldelin.geom.Camera;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.img.Texture;
import raldelin.util.Clock;
import raldelin.util.FastList;
import raldelin.util.RaldelinUtil;

public class
Scene
implements GLConstants
{
	public
	Camera
	camera;
	
	protected
	LightData
	light = new LightData();

	/**
	 * Number of entries in pls that setup() displaces; pls holds up to 20.
	 */
	protected
	int
	numpl = 0;

	protected
	LightData[]
	pls = new LightData[20];

	/**
	 * Top-level models in insertion order; entries are cast to KGLScriptModel wherever they are
	 * read.
	 */
	protected
	ArrayList<Object>
	models;

	/**
	 * Count of filled slots in draws for the current frame, rebuilt from zero by update().
	 */
	protected
	int
	drawnum;

	protected
	int
	blendnum;
	
	/**
	 * One bit per layer plane, bit (lplane+5), set when that plane holds at least one opaque
	 * entry; draw() skips planes whose bit is clear.
	 */
	protected
	int
	drawlplanemask;
	
	protected
	int
	blendlplanemask;
		
	/**
	 * Capacity of draws; once drawnum reaches it, further opaque models are not listed that frame.
	 */
	protected
	int
	drawscap;
	
	protected
	int
	blendscap;

	
	/**
	 * Pool of reusable slots created once in the constructor; update() overwrites them in place
	 * rather than allocating per frame.
	 */
	protected
	DrawingModel[]
	draws;

	/**
	 * Holds references to the draws slots, not separate objects, filled by arraycopy and then
	 * sorted; drawing and picking read this array.
	 */
	protected
	DrawingModel[]
	drawsorts;

	protected
	DrawingModel[]
	blends;
	
	protected
	DrawingModel[]
	blendsorts;
	
	protected
	int
	shadownum = 0;
	
	protected
	ShadowProjector[]
	shadow;
	
	/**
	 * Background per layer plane, indexed lplane+5, so 11 entries cover planes -5 to 5.
	 */
	protected
	LayerPlaneBackground[]
	lpbg;
	
	protected
	Displacer
	displacer = new SimpleDisplacer();
	
	////////////////////////////////////////////////////////////////////////////
///
/// Fog
///
	////////////////////////////////////////////////////////////////////////////
	public
	boolean
	fogenabled = false;
	
	public
	float
	fogstart = 25;

	public
	float
	fogend = 29;
	
	/**
	 * RGB fog colour, each component in 0..1, written by enableFog.
	 */
	public
	final float[]
	fogc = { .2f, .2f, .2f };
	
	////////////////////////////////////////////////////////////////////////////
///
/// Rendering state
///
	////////////////////////////////////////////////////////////////////////////
	
	protected
	final Vector3D
	prelight = new Vector3D();

	protected
	final Vector3D
	lodlight = new Vector3D();

	protected
	int
	renderpass;

	protected
	int
	rendermode;
	
	/**
	 * Entry currently being drawn; set by drawModel and read by the lighting and model-matrix
	 * getters, so those are only meaningful during a draw.
	 */
	protected
	DrawingModel
	mdlmat;
	
	protected
	Rect3D
	mdlbnd;

	protected
	Mixture
	scenemixture;
	
	/**
	 * View matrix captured in setup(), used to move billboard origins into view space.
	 */
	protected
	final Matrix
	cameramat = new Matrix();
	

	/**
	 * Active quakes, capped at 10 by addQuake.
	 */
	FastList
	quakes = new FastList();

	/**
	 * Static, so every Scene shares one listener: position, forward vector and up vector in slots
	 * 0-2, 3-5 and 6-8.
	 */
	private final static
	float[]
	listenerpos = new float[9];
	
	////////////////////////////////////////////////////////////////////////////
///
/// 音源のループ管理用番号
///
	////////////////////////////////////////////////////////////////////////////
	protected
	Hashtable
	loopsounds = new Hashtable();
	
	protected
	Enumeration
	lsenum = loopsounds.elements();
	
	
	////////////////////////////////////////////////////////////////////////////
///
/// Working variables
///
	////////////////////////////////////////////////////////////////////////////
	
	protected
	Matrix[]
	matbuf;

	/**
	 * Scratch vectors and matrices reused across methods; a value held in one is overwritten by
	 * the next method that uses it.
	 */
	protected
	final Vector3D
	v3_1 = new Vector3D();

	protected
	final Vector3D
	v3_2 = new Vector3D();

	protected
	final Vector3D
	v3_3 = new Vector3D();

	protected
	final Quaternion
	q_1 = new Quaternion();

	protected
	final Rect3D
	r_1 = new Rect3D();

	protected
	final Rect3D
	r_2 = new Rect3D();

	protected
	final Matrix
	m_1 = new Matrix();

	protected
	final Matrix
	m_2 = new Matrix();
	
	public
	Scene()
	{
		// Defaults to 100 opaque and 80 blended slots.
		this(100, 80);
	}


	public
	Scene(int cap1, int cap2)
	{
		drawscap = cap1;
		blendscap = cap2;
		draws = new DrawingModel[cap1];
		blends = new DrawingModel[cap2];
		// The sort arrays get no objects of their own here; update() fills them with references
		// from draws and blends.
		drawsorts  = new DrawingModel[cap1];
		blendsorts = new DrawingModel[cap2];
		
		models = new ArrayList<Object>();	
		matbuf = new Matrix[16];
		shadow = new ShadowProjector[50];
		lpbg = new LayerPlaneBackground[11];

		for( int l=0; l<cap1; l++ ) {
			draws[l] = new DrawingModel();
		}

		for( int l=0; l<cap2; l++ ) {
			blends[l] = new DrawingModel();
		}

		for( int l=0; l<16; l++ ) {
			matbuf[l] = new Matrix();
		}
	}


	////////////////////////////////////////////////////////////////////////////
///
/// Displacer
///
	////////////////////////////////////////////////////////////////////////////
	public
	Displacer
	getDisplacer()
	{
		return displacer;
	}


	public
	void
	setDisplacer( Displacer d )
	{
		displacer = d;
	}

	////////////////////////////////////////////////////////////////////////////
///
/// Fog
///
	////////////////////////////////////////////////////////////////////////////
	
	public
	void
	enableFog( float st, float en, int c )
	{
		// Fog is enabled only when start is below end; the lowest byte of c is ignored. For
		// example, c = 0xFF800000 gives fogc = {1.0, 0.502, 0.0}.
		fogenabled = ( st < en );
		fogstart = st;
		fogend = en;
		fogc[0] = ( ( c >> 24 ) & 255 ) / 255f;
		fogc[1] = ( ( c >> 16 ) & 255 ) / 255f;
		fogc[2] = ( ( c >>  8 ) & 255 ) / 255f;
	}


	public
	void
	disableFog()
	{
		fogenabled = false;
	}
	
	

	////////////////////////////////////////////////////////////////////////////
///
/// lights etc...
///
	////////////////////////////////////////////////////////////////////////////
	public
	void
	setLight( LightData ld )
	{
		light = ld;
	}


	public
	LightData
	getLight()
	{
		return light;
	}


	public
	int
	getRenderPass()
	{
		return renderpass;
	}
	

	public
	int
	getRenderMode()
	{
		return rendermode;
	}

	
	public
	void
	setRenderMode( int i )
	{
		rendermode = i;
	}

	////////////////////////////////////////////////////////////////////////////
///
/// model
///
	////////////////////////////////////////////////////////////////////////////
	public
	void
	add( KGLScriptModel m )
	{
		// A model already present is ignored, so setScene runs once per model.
		if( m == null ) return;
		if( !models.contains(m) ) {
			models.add(m);
			m.setScene(this);
		}
	}
	

	public
	void
	remove( KGLScriptModel m )
	{
		if( m == null ) return;
		// removed() is only called when the model was actually in the list.
		if( models.remove(m) ) {
			m.removed();
		}
	}
	

	public
	KGLScriptModel
	getModelAt( int i )
	{
		return (KGLScriptModel) models.get(i);
	}
	

	public
	void
	clear()
	{
		// Empties the model list without calling removed() on the models, and releases references
		// held by the pooled slots, shadows and backgrounds.
		models.clear();
		for( int i=0; i<draws.length; i++ ) {
			draws[i].model = null;
		}
		for( int i=0; i<blends.length; i++ ) {
			blends[i].model = null;
		}
		for( int i=0; i<shadow.length; i++ ) {
			shadow[i] = null;
		}
		for( int i=0; i<matbuf.length; i++ ) {
			matbuf[i].init();
		}
		for( int i=0; i<lpbg.length; i++ ) {
			lpbg[i] = null;
		}
		drawnum = 0;
		blendnum = 0;
		shadownum = 0;
	}
	

	public
	int
	size()
	{
		return models.size();
	}


	public
	int
	countModels()
	{
		// Sums each top-level model's own count, which can include models below it.
		int count = 0;

		for( Iterator it = models.iterator(); it.hasNext(); ) {
			KGLScriptModel scm = ( KGLScriptModel ) it.next();
			count += scm.countModels();
		}

		return count;
	}


	public
	Texture
	getShadowTexture()
	{
		return null;
	}

	////////////////////////////////////////////////////////////////////////////
///
/// section for the updating
///
	////////////////////////////////////////////////////////////////////////////

	public
	void
	update()
	{
		// The displacer is updated before any model so that all matrices this frame use the same
		// displacement.
		displacer.update(this);
		int oldd = drawnum;
		int oldb = blendnum;
		drawnum = 0;
		blendnum = 0;
		drawlplanemask = 0;
		blendlplanemask = 0;
		// Squared cull radius: the camera far plane plus 12, or 10 with no camera. For example,
		// zfar 100 gives 112² = 12544.
		float zfar2 = camera!=null? camera.zfar + 12 : 10;
		zfar2 *= zfar2;
		// Walks backwards so that removing index l does not shift models that are still to be
		// visited.
		for( int l=models.size()-1; l>=0; l-- ) {
			KGLScriptModel m = (KGLScriptModel) models.get(l);
			m.update();
			if( m.alive ) {
				if( camera != null ) {
					// Only the model's own origin (matrix entries 12-14) is tested, and its
					// connected children are skipped along with it.
					if( Vector3D.hypotSq( camera.eye, v3_1.set( m.mat.e[12], m.mat.e[13], m.mat.e[14] ) ) > zfar2 ) {
						m.incamera = false;
						continue;
					}
				}
				addDrawScriptModel( camera, m, null, 0 );
			}
			else {
				models.remove(l);
				m.removed();
			}
		}
		// Sorting works on the copies in the sort arrays; draws and blends keep their slot order,
		// so each slot stays in the pool.
		System.arraycopy( draws, 0, drawsorts, 0, drawnum );
		System.arraycopy( blends, 0, blendsorts, 0, blendnum );
		RaldelinUtil.sort( draws, drawsorts, 0, drawnum );
		RaldelinUtil.sort( blends, blendsorts, 0, blendnum );
		// Slots used last frame but not this frame drop their model reference.
		for( int l=drawnum; l<oldd; l++ ) {
			draws[l].model = null;
		}
		for( int l=blendnum; l<oldb; l++ ) {
			blends[l].model = null;
		}
		for( int l=0; l<shadownum; l++ ) {
			shadow[l] = null;
		}
	}
	
	protected
	final
	boolean
	addDrawScriptModel( Camera cam, KGLScriptModel m, Matrix pmat, int dp )
	{
		boolean ret = false;
		KGLConnection c = m.srcconn;
		// A connected model is placed relative to its source joint, and its bounds use that
		// joint's matrix.
		JointModelBase.Joint srcj = c == null ? null : c.srcj;

		// 変換マツトリクスをバツフアから取り出す
		Matrix mat;
		// dp is the recursion depth and selects one of the 16 buffer matrices, so a connection
		// chain may be at most 16 levels deep.
		mat = matbuf[dp].set( m.mat );

		// ジヨイントがある場合は変換マトリクスを求める
		if( c != null ) {
			// Joint transform and displacement are alternatives: only unconnected models get
			// displaceMat here.
			c.jointTransform( mat );
		}
		else {
			displacer.displaceMat( mat );
		}

		// 親マトリクスがある場合は親のマトリクスと合成
		if( pmat != null ) {
			pmat.mult34( mat, mat );
		}

		// bounds を変換
		r_1.set( m.bounds );
		if( m.needsTransform() && pmat != null ) {
			if( srcj != null ) {
				// ジヨイントのマトリクスによる変換
				pmat.mult34( m_1.set( srcj.matrix ).ltranslate( -srcj.parts.pivot.x, -srcj.parts.pivot.y, -srcj.parts.pivot.z ), m_1 );
				r_1.transform( m_1 );
			}
			else {
				r_1.transform( pmat );
			}
			displacer.displaceRect( r_1 );
		}
		else {
			displacer.displaceRect( r_1 );
		}
	
		// 視野内にいなければ登録しない
		if( cam == null || cam.inside(r_1) ) {
			m.incamera = true;
			ret = true;
			DrawingModel dm;
			if( m.attr.blend == 0 ) {
				// When the pool is full, dm is null, so the model is marked in camera but not
				// listed; its children are still visited.
				dm = drawnum<drawscap? draws[drawnum++] : null;
				if( dm != null ) {
					dm.lplane = m.getLayerPlane();
					drawlplanemask |= 1 << (dm.lplane+5);
				}
			}
			else {
				dm = blendnum<blendscap? blends[blendnum++] : null;
				if( dm != null ) {
					dm.lplane = m.getLayerPlane();
					blendlplanemask |= 1 << (dm.lplane+5);
				}
			}
			if( dm != null ) {
				dm.set(mat);
				// Children are composed with the slot's copy when a slot was taken, otherwise with
				// the buffer matrix.
				mat = dm;
				// Each layer plane shifts distance by -1000. For example, plane 1 at depth 30
				// gives -970, ahead of any plane-0 entry closer than 1000.
				dm.distance = ( cam != null ? cam.getFrontMostDistance(r_1) : 0 ) + dm.lplane * -1000;
				dm.bounds.set(r_1);
				dm.model = m;
			}
		}
		else {
			m.incamera = false;
		}
	
		ShadowProjector
		p = m.getShadowProjector();
		// 影を落とすものは登録する
		if(	m.isVisible() && p != null && m.attr.lod < 2 ) {
			Vector2D sdv = p.getShadowVector();
			Matrix sdm = m_1.init().aimTo( sdv.x, 0, sdv.y, 0, 1, 0 );
			Rect3D sdr = p.getShadowBounds();
			Rect3D sdb = sdr.transform10( sdm, r_1 );
			if( cam == null || cam.inside(sdb) ) {
				addShadowProjector( p, sdm, sdr, sdb, p.getShadowTexture() );
			}
		}
	
		// dst model も登録
		int l;
		for( l=0; l<m.dstconnnum; l++ ) {
			// ret becomes true if this model or any descendant was in view, which decides whether
			// mixtures are updated.
			ret |= addDrawScriptModel( cam, m.dstconns[l].dst, mat, dp+1 );
		}
	
		if( ret ) {
			m.updateMixtures( camera, mat );
		}
	
		return ret;
	}
	

	public
	void
	printDraws()
	{
		System.out.println( "draws : " + drawnum );
		for( int l=0; l<drawnum; l++ ) {
			System.out.println( l + " : " + drawsorts[l].model );
		}
		System.out.println( "blends : " + blendnum );
		for( int l=0; l<blendnum; l++ ) {
			System.out.println( l + " : " + blendsorts[l].model );
		}
	}


	public
	int
	getDrawNum()
	{
		return drawnum;
	}
	

	public
	DrawingModel
	drawAt( int i )
	{
		return drawsorts[i];
	}
	
	
	protected
	void
	addShadowProjector( ShadowProjector p, Matrix m, Rect3D r, Rect3D b, Texture t )
	{
		if( t == null ) return;
	}
	
	

	////////////////////////////////////////////////////////////////////////////
///
/// collision
///
	////////////////////////////////////////////////////////////////////////////
	public
	float
	collisionCheck( Vector3D q, Vector3D w )
	{
		return -1;
	}


	////////////////////////////////////////////////////////////////////////////
///
/// register
///
	////////////////////////////////////////////////////////////////////////////
	public
	boolean
	register( GLGraphics g )
	{
		for( int l=0; l<models.size(); l++ ) {
			KGLScriptModel m = (KGLScriptModel) models.get(l);
			m.register(g);
		}
		return true;
	}
	
	
	public
	void
	unregister( GLGraphics g )
	{
		for( int l=0; l<models.size(); l++ ) {
			KGLScriptModel m = (KGLScriptModel) models.get(l);
			m.unregister(g);
		}
	}
	

	////////////////////////////////////////////////////////////////////////////
///
/// Rendering
///
	////////////////////////////////////////////////////////////////////////////
	
	public
	void
	drawBackGround( GLGraphics g )
	{
	}
	
	
	public
	void
	drawRain( GLGraphics g )
	{
	}


	float[] af = new float[4];

	float[] f0 = new float[4];

	float[] f1 = new float[1];

	// enable polights
	int enabledpls = 0;



	public
	void
	predraw( GLGraphics g )
	{
		renderpass = 0;
		rendermode = 0;
	}



	public
	void
	draw( GLGraphics g )
	{
		setup(g);
		
		// Planes run from -5 to 5, indexes 0 to 10; a background whose draw returns false is
		// removed.
		for( int l=-5; l<6; l++ ) {
			int p = 1<<(l+5); 
			if( lpbg[l+5] != null ) {
				if( !lpbg[l+5].draw( this, g ) ) {
					lpbg[l+5] = null;
				}
			}
			if( (drawlplanemask&p) != 0 ) {
				drawOpaques( l, g );
			}
			if( (blendlplanemask&p) != 0 ) {
				drawTransparents( l, g );
			}
		}
		finish(g);
	}


	public
	void
	postdraw( GLGraphics g )
	{
	}



	public
	void
	setup( GLGraphics g )
	{
		// Drawing state is set here before any layer is drawn; the numbered constants are passed
		// through to GLGraphics as they stand.
		g.kglSetEnable( 2884, true );
		g.kglMatrixMode( 5890 );
		g.kglLoadIdentity();
		g.kglMatrixMode( 5888 );
		g.kglAlphaFunc( 516, 0.1f );

		// displace polight
		for( int l=0; l<numpl; l++ ) {
			pls[l].displace(displacer);
		}

		// 透明描画のための下準備
		g.kglSetEnable( 3042, false );
		g.kglSetEnable( 2929, true );
		g.kglDepthFunc(513);
		g.kglShadeModel(7425);
		g.kglSetBlend(1);
		
		g.kglDepthFunc(515);
		g.kglDepthMask(true);
		g.kglGetMatrix( 2982, cameramat.e );

		// Forces the first drawModel to set up its mixture.
		scenemixture = null;
	}



	public
	void
	drawOpaques( int lplane , GLGraphics g )
	{
		g.kglColor1ui(0xffffffff);

		// 不透明設定
		g.kglSetEnable( 3042, false );
		g.kglDepthMask( true );

		// 不透明ポリゴンを描画ループ
		for( int l=0; l<drawnum; l++ ) {
			// Lists are not split by plane, so every plane's pass scans all entries and keeps
			// those matching lplane.
			if( drawsorts[l].lplane == lplane ) {
				drawModel( drawsorts[l], g );
			}
		}
	}


	public
	void
	drawTransparents( int lplane , GLGraphics g )
	{
		// 半透明設定
		g.kglColor1ui(0xffffffff);
		g.kglSetEnable( 3042, true );
		g.kglDepthMask( false );
		g.kglAlphaFunc( 518, 0.1f );

		// 半透明ポリゴンを描画ループ
		for( int l=blendnum-1; l>=0; l-- ) {
			if( blendsorts[l].lplane == lplane ) {
				blendsorts[l].model.attr.setBlend(g);
				drawModel( blendsorts[l], g );
			}
		}
	}



	public
	void
	finish( GLGraphics g )
	{
		g.kglRenderMode( 0 );
		g.kglSetEnable( 2929, false );
		g.kglSetEnable( 3042, false );
		g.kglDepthMask( true );
		g.kglAlphaFunc( 516, 0.1f );
		g.kglSetEnable( 2884, false );
		g.kglSetEnable( 3008, false );
		g.kglBindTexture(0);
	}


	protected
	void
	enablePolights( Rect3D r, GLGraphics g )
	{
	}
	

	protected
	void
	drawModel( DrawingModel mdl, GLGraphics g )
	{
		mdlmat = mdl;
		mdlbnd = mdl.bounds;
		if( mdl.model.attr.rendertype == 0x2002f ) {
			enablePolights( mdlbnd, g );
		}
		Mixture mix = mdl.model.getMixture();
	
		g.kglPushMatrix();
	
		// Mixture setup runs only when the mixture changes between consecutive draws; a null
		// mixture is recorded but not set up.
		if( mix != scenemixture ) {
			if( mix != null ) {
				mix.setup(g);
			}
			scenemixture = mix;
		}
	
		float po = mdl.model.attr.offset;
		if( po != 0 ) {
			// The attribute offset is scaled by 5 and reset to 0 after the draw so it does not
			// leak to the next model.
			g.kglPolygonOffset( po * 5 );
		}
	
		if( mdl.model.needsTransform() ) {
			if( mdl.model.billboard ) {
				// Billboard: the origin goes into view space, the scale is taken from the lengths
				// of matrix entries (0,4,8), (1,5,9) and (2,6,10) with z negated, and rotation is
				// dropped.
				v3_1.set( mdl.e[12], mdl.e[13], mdl.e[14] ).transform( cameramat );
				float[] f = m_1.init().e;
				f[ 0] = (float) Math.sqrt( mdl.e[0]*mdl.e[0] + mdl.e[4]*mdl.e[4] + mdl.e[ 8]*mdl.e[ 8] );
				f[ 5] = (float) Math.sqrt( mdl.e[1]*mdl.e[1] + mdl.e[5]*mdl.e[5] + mdl.e[ 9]*mdl.e[ 9] );
				f[10] = -(float) Math.sqrt( mdl.e[2]*mdl.e[2] + mdl.e[6]*mdl.e[6] + mdl.e[10]*mdl.e[10] );
				f[14] = v3_1.z;
				if( mdl.model.bbbank != 0 || mdl.model.bbpitch != 0 || mdl.model.bbhead != 0 ) {
					m_1.mult44( Matrix.rotateMatrix( mdl.model.bbbank, 0, 0, 1, m_2 ) );
					m_1.mult44( Matrix.rotateMatrix( mdl.model.bbpitch, 1, 0, 0, m_2 ) );
					m_1.mult44( Matrix.rotateMatrix( mdl.model.bbhead, 0, 1, 0, m_2 ) );
				}
				g.kglLoadMatrix(f);
				g.kglMatrixMode( 5889 );
				g.kglGetMatrix( 2983, f );
				g.kglPushMatrix();
				// w is the clip-space w at the billboard's view depth; dividing by it and scaling
				// by the projection's x and y factors shifts the projection so the quad lands at
				// its origin's screen position.
				float w = f[11] * v3_1.z + f[15];
				g.kglLoadIdentity();
				g.kglTranslate( v3_1.x/w * f[0], v3_1.y/w * f[5], 0 );
				g.kglMultMatrix(f);
				g.kglMatrixMode( 5888 );
			}
			else {
				g.kglMultMatrix(mdl.e);
			}
			mdl.model.draw( this, g );
			// The projection matrix pushed for billboards is popped after the model draws.
			if( mdl.model.billboard ) {
				g.kglMatrixMode( 5889 );
				g.kglPopMatrix();
				g.kglMatrixMode( 5888 );
			}
		}
		else {
			mdl.model.draw( this, g );
		}
	
		g.kglPopMatrix();

		if( po != 0 ) {
			g.kglPolygonOffset( 0 );
		}
	}



	public
	int
	picking( float x, float y, int maxlod, KGLScriptModel[] buf )
	{
		int c = 0;
		// Builds a ray from the near-plane point; v3_2 becomes the vector from it to the far-plane
		// point. camera must be non-null.
		camera.unproject( v3_1.set( x, y, camera.znear ), v3_1 );
		camera.unproject( v3_2.set( x, y, camera.zfar ), v3_2 ).sub(v3_1);
		for( int l=0; l<drawnum; l++ ) {
			DrawingModel m = drawsorts[l];
			// Entries above maxlod are skipped; the rest are tested in nearest-first order.
			if( m.model.attr.lod > maxlod ) continue;
			if( m.model.picking( v3_1, v3_2, m ) ) {
				buf[c++] = m.model;
				// Stops once buf is full and returns the number of models written.
				if( c >= buf.length ) return c;
			}
		}
		return c;
	}



	////////////////////////////////////////////////////////////////////////////
///
/// layer plane
///
	////////////////////////////////////////////////////////////////////////////
	public
	void
	setLayerPlaneBackground( int lp )
	{
		// lp must be in -5..5 to fit the 11-entry array.
		lpbg[lp+5] = new LayerPlaneBackground();
	}

	
	public
	void
	setLayerPlaneBackground( int lp,  float r, float g, float b )
	{
		lpbg[lp+5] = new LayerPlaneBackground( r, g, b );
	}
	
	
	public
	void
	removeLayerPlaneBackground( int lp )
	{
		lpbg[lp+5] = null;
	}
	
	
	public
	float
	getFogInt( float dst )
	{
		// Linear ramp between start and end. For example, with 25 and 29, a distance of 27 gives
		// 0.5.
		if( dst <= fogstart ) {
			return 0;
		}
		else if( dst >= fogend ) {
			return 1;
		}
		else {
			return (dst-fogstart)/(fogend-fogstart);
		}
	}
	
	
	
	public
	Vector3D
	getLighting( Vector3D p, float diff, float lumi )
	{
		return getLighting( p.x, p.y, p.z, diff, lumi );
	}
	
	
	
	public
	Vector3D
	getLighting( float x, float y, float z, float diff, float lumi )
	{
		// Uses mdlmat, so this is only valid while a model is being drawn; the returned vector is
		// shared and overwritten by the next call.
		Vector3D v = v3_1.set(x,y,z).transform( mdlmat );
		// The normal is the camera's forward vector, or matrix entries 2, 6 and 10 when there is
		// no camera.
		Vector3D n = camera!=null? camera.foward : v3_2.set( mdlmat.e[2],mdlmat.e[6],mdlmat.e[10] );
		Vector3D c = prelight.set( 0, 0, 0 );
		light.lighting0( v, n, 0.4f, diff, lumi, c );
		return c;
	}
	
	
	
	public
	Vector3D
	getLighting( Vector3D p, Vector3D _v, float diff, float lumi )
	{
		Vector3D v = v3_1.set(p).transform( mdlmat );
		// A caller-supplied normal takes priority over both fallbacks.
		Vector3D n = _v!=null? _v : camera!=null? camera.foward : v3_2.set( mdlmat.e[2],mdlmat.e[6],mdlmat.e[10] );
		Vector3D c = prelight.set( 0, 0, 0 );
		light.lighting0( v, n, 0.4f, diff, lumi, c );
		return c;
	}
	
	
	
	public
	KGLScriptModel
	getDrawingKGL()
	{
		return mdlmat.model;
	}
	
	
	public
	Matrix
	getModelMatrix()
	{
		return mdlmat;
	}
	
	
	public
	Mixture
	getMixture()
	{
		return scenemixture;
	}
	
	
	public
	void
	setMixture( Mixture m )
	{
		scenemixture = m;
	}

	////////////////////////////////////////////////////////////////////////////
///
/// Sound
///
	////////////////////////////////////////////////////////////////////////////

	/**
	 * シーン中のリスナの情報を更新
	 */
	public
	static
	void
	setListener(
		float x, float y, float z, float fx, float fy, float fz, float ux, float uy,
		float uz
	)
	{
		listenerpos[0] = x;
		listenerpos[1] = y;
		listenerpos[2] = z;
		listenerpos[3] = fx;
		listenerpos[4] = fy;
		listenerpos[5] = fz;
		listenerpos[6] = ux;
		listenerpos[7] = uy;
		listenerpos[8] = uz;
		// Stores the values even when no audio manager exists, so distance checks still work.
		AudioManager am = Console.getConsole().getAudioManager();
		if( am  != null) {
			am.setParamv( 1006, listenerpos );
		}
	}



	/**
	 * 音源リスナの距離チエツク
	 */
	public
	boolean
	soundDistanceCheck( SoundSource ss, Vector3D v )
	{
		// Rejects anything beyond 100 units before displacing it; displaceVec then changes the
		// caller's vector in place.
		float dx = v.x - listenerpos[0];
		float dy = v.y - listenerpos[1];
		float dz = v.z - listenerpos[2];
		if( dx*dx + dy*dy + dz*dz > 100*100 ) return false;
		displacer.displaceVec(v);
		float d1 = ss.getParamf( 1005, 0 );
		dx = v.x - listenerpos[0];
		dy = v.y - listenerpos[1];
		dz = v.z - listenerpos[2];
		// Compares against the radius read from the source. For example, a source at (30,40,0)
		// from a listener at the origin is 50 away and passes a radius of 60, provided
		// displacement leaves it unchanged.
		if( dx*dx + dy*dy + dz*dz <= d1*d1 ) return true;
		return false;
	}



	/**
	 * 音源リスナの距離チエツク
	 */
	public
	boolean
	soundDistanceCheck( float d, Vector3D v )
	{
		float dx = v.x - listenerpos[0];
		float dy = v.y - listenerpos[1];
		float dz = v.z - listenerpos[2];
		if( dx*dx + dy*dy + dz*dz > 100*100 ) return false;
		displacer.displaceVec(v);
		dx = v.x - listenerpos[0];
		dy = v.y - listenerpos[1];
		dz = v.z - listenerpos[2];
		if( dx*dx + dy*dy + dz*dz <= d*d ) return true;
		return false;
	}

	////////////////////////////////////////////////////////////////////////////
///
/// quake
///
	////////////////////////////////////////////////////////////////////////////
	public
	void
	applyQuake( int dt, Vector3D eye, Vector3D out )
	{
		// Adds every live quake's offset onto out without clearing it first; quakes that expire
		// are removed, walking backwards so indexes stay valid.
		for( int l=quakes.size()-1; l>=0; l-- ) {
			if( !(((Quake)quakes.get(l)).update( dt, eye, v3_1.set(0,0,0) ))) {
				quakes.remove(l);
			}
			else {
				out.add( v3_1 );
			}
		}
	}
	

	public
	void
	addQuake( KGLScriptModel kgl, int type, int vtype, float vx, float vy, float vz )
	{
		addQuake( kgl, type, vtype, vx, vy, vz, 0, 0, 0, 0 );
	}


	public
	void
	addQuake( KGLScriptModel kgl, int type, int vtype, float vx, float vy, float vz, float w, int vreso, int attentype, int livetime )
	{
		Quake q = new Quake();
		// The quake starts at the model's current origin.
		q.pos.set( kgl.mat.e[12], kgl.mat.e[13], kgl.mat.e[14] );
		q.vtype = vtype;
		switch( vtype ) {
		case 0:
			// Direction type 0 shakes along the normalized given vector; type 1 keeps only an
			// amplitude in vv.x. set() then scales vv by w.
			q.vv.set( vx, vy, vz ).normalize();
			break;
		case 1:
			q.vv.set( 1, 0, 0 );
			break;
		}
		switch( type ) {
		case 1:
			q.set( 0.07f, 20, 40, 1, 500 );
			break;
		case 2:
			q.set( 0.12f, 40, 50, 1, 600 );
			break;
		case 3:
			q.set( 0.14f, 60, 50, 1, 850 );
			break;
		case 4:
			q.set( 0.01f, 5, 1, 0, 2000 );
			break;
		case 5: // custom
			q.set( w, 10, vreso, attentype, livetime );
			break;
		default: // small
			q.set( 0.04f, 10, 30, 2, 400 );
			break;
		}
		quakes.add(q);
		// Keeps at most 10 quakes by dropping the oldest.
		if( quakes.size() > 10 ) quakes.remove(0);
	}

	////////////////////////////////////////////////////////////////////////////
///
/// object class
///
	////////////////////////////////////////////////////////////////////////////
	public static
	class
	DrawingModel
	extends Matrix
	implements Comparable
	{
		private static final long serialVersionUID = -5953265856812690365L;

		public
		KGLScriptModel
		model;

		public
		int
		lplane;

		/**
		 * Sort key: the front-most camera distance plus the layer-plane offset.
		 */
		float distance;

		public
		final Rect3D
		bounds = new Rect3D();


		public
		int
		getLayerPlane()
		{
			return lplane;
		}


		public
		int
		compareTo( Object o )
		{
			// Orders by ascending distance; it never returns 0, so equal distances compare as
			// greater.
			return ((DrawingModel)o).distance > distance ? -1 : 1;
		}
	}

	////////////////////////////////////////////////////////////////////////////
///
/// quake kind
///
	////////////////////////////////////////////////////////////////////////////
	static
	class
	Quake
	{
		final Vector3D pos = new Vector3D();
		final Vector3D vv = new Vector3D();
		int vtype;
		float size;// 揺れの大きさ
		int vreso; // 振動の時間分解能
		int attentype; // 時間による減衰の種類 0: なし 1: sqrt 2: linear
		int livetime; // 最初の揺れで振動時間
		int time; // 地震が起きた時間 乱数の種に使う
		int resttime; // 残り時間
	
		/**
		 * Resets rest time to the full lifetime and stamps the start time that later seeds the
		 * random shake.
		 */
		void
		set( float w, float size, int vreso, int attentype, int livetime )
		{
			this.vv.scale(w);
			this.size = size;
			this.vreso = vreso;
			this.attentype = attentype;
			this.resttime = livetime;
			this.livetime = livetime;
			time = Clock.time();
		}

		Random rnd = new Random();

		boolean
		update( int dt, Vector3D eye, Vector3D out )
		{
			resttime -= dt;
			if( resttime <= 0 )
				return false;
			float w;
			// 減衰の計算
			switch( attentype ) {
			case 0: // no atte
				w = 1;
				break;
			case 1: // sqrt
				// For example, with lifetime 500 and 125 remaining, sqrt gives 0.5 and linear
				// gives 0.25.
				w = (float) Math.sqrt( (float) resttime / (float) livetime );
				break;
			case 2:		default: // linear
				w = (float) resttime / (float) livetime;
				break;
			}
			// 揺れの求め方
			switch( vtype ) {
			case 1 : {
					// 揺れの位相を求める
					rnd.setSeed( time + resttime / vreso * 1037 );
					// The seed changes only when resttime/vreso (integer division) changes, so the
					// random direction holds for vreso units of time; it is normalized, then
					// scaled to vv.x times the attenuation.
					out.set( rnd.nextFloat()*2-1, rnd.nextFloat()*2-1, rnd.nextFloat()*2-1 ).scale( vv.x * w / out.length() );
				}
				break;
			case 0 : {
					// The direction flips every vreso units. For example, with vreso 40 and 450
					// remaining, 450 % 80 = 50 ≥ 40, so the offset is negated.
					out.set(vv).scale(w);
					// 一定サイクルで向きを逆転
					if( resttime % (vreso*2) >= vreso )
						out.scale(-1);
				}
				break;
			}
			return true;
		}
	}
}

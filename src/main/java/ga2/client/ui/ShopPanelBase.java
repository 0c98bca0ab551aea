/*
 * Runs the shop window: it wires the menu buttons and shortcut keys that switch to the buy, sell,
 * present or charge panels, and groups the shop item list into categories, subcategories and
 * variation groups for display. The constructor looks up the named widgets and asks subclasses for
 * the item list and lineup. init() and updateItemList() rebuild the lineup from ud and the cached
 * item array, then refresh the category tabs. setUserData() must run before init(), because lineup
 * building reads ud.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.MaterialData;
import ga2.data.ShopAutoSetItemPackData;
import ga2.data.ShopConstants;
import ga2.data.ShopData;
import ga2.data.ShopItemPackData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.ui.LoungeStagePanel;

import java.util.ArrayList;

import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Selectable;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

//商店界面基类
public abstract class ShopPanelBase extends Window implements ShopConstants{

	protected static final ShopData.Item[] i0 = new ShopData.Item[0];

	/**
	 * Layout loaded from the look-and-feel by the name passed to the constructor; its bounds
	 * become this window's bounds.
	 */
	KWTStruct srt;

	Container menu_buy;
	Container menu_sell;
	Container menu_present;
	Container menu_rmcharge;

	Container menu_close;

	ItemListBase itemlist;

	ShopItemLineupBase lineup;
	/**
	 * Copy of the user data made in setUserData; ShopItemLineupBase.addItem passes this field, not
	 * the build parameter, to enableShopItem.
	 */
	UserData ud;

	/**
	 * The item list is created after all menu buttons are looked up, and the lineup after the item
	 * list. Any button missing from the layout stays null.
	 */
	protected ShopPanelBase(String kwtname){
		srt = LookAndFeel.getLAF().getKWTStruct(kwtname);
		setStruct(srt);

		bnd.set(srt.bnd);
		updateMatrix();//坐标矩阵更新
		GetAmped2 amped = GetAmped2.getAmped2();
		menu_buy = findAndAddListener("menu_buy",this,this);//购买
		menu_sell = findAndAddListener("menu_sell",this,this);//出售
		menu_present = findAndAddListener("menu_present",this,this);
		// The present button is shown only when the fluid setting enables presents. The charge
		// button is shown when no game instance exists or when the entrance has an rmcharge value.
		if(menu_present!=null){
			menu_present.setVisible(FluidSetting.getSetting().presentenabled);
		}

		menu_rmcharge = findAndAddListener("menu_rmcharge",this,this);//转帐
		if(menu_rmcharge!=null){
			menu_rmcharge.setVisible(amped==null || amped.entrance.rmcharge!=null);
		}

		menu_close = findAndAddListener("menu_close",this,this);//离开

		//种类列表,选项框
		itemlist = createItemList(this);//商品列表,传入当前类
		lineup = createShopItemLineup();//选项目录
	}

	//查找并增加动作监听器
	protected static Container findAndAddListener(String name,Container cnt,ActionListener act){
		// Returns null and attaches no listener when no component has that name, so callers must
		// null-check the result.
		Container c = (Container)findNamedComponent(name,cnt);
		if(c!=null)c.addActionListener(act);
		return c;
	}

	//获取商品种类列表,传入当前类
	protected abstract ItemListBase createItemList(Container cnt);

	//创建个属性项目表
	protected abstract ShopItemLineupBase createShopItemLineup();

	//获取所有的商品种类,返回所有商品
	protected abstract ShopData.Item[] createShopItemArray();

	/**
	 * Lazily filled by getShopItemArray and cleared by updatedShopLineupData, so
	 * createShopItemArray runs at most once per reset.
	 */
	private ShopData.Item[] cache;

	//获取所有的商品种类,多返回一个缓存
	protected ShopData.Item[] getShopItemArray(){
		if(cache==null){
			cache = createShopItemArray();
		}
		return cache;
	}

	//设置用户数据
	public void setUserData(UserData d){
		// Also refreshes the two money labels from the copied data's game and real money.
		ud = (UserData)d.clone();
		setText("gm",RaldelinUtil.getScoreString(ud.items.getGameMoney()));
		setText("rm",RaldelinUtil.getScoreString(ud.items.getRealMoney()));
	}

	//更新商品列表
	void updatedShopLineupData(){
		// Dropping the cache forces createShopItemArray to run again inside the rebuild that
		// follows.
		cache = null;//先清除商品
		updateItemList();//在更新
	}

	//构造商品信息
	public void init(){
		// Build the lineup first: updateCategory reads its visibility flags and subcategory lists.
		// Then select the default category with sub -1, which picks its first subcategory.
		lineup.build(ud,getShopItemArray());//通过buildData方法生成类别表
		itemlist.updateCategory();//设置是否可见
		itemlist.setCategory(defaultcat(),-1);//设置类别
	}

	//默认分类
	protected int defaultcat(){
		return 0;
	}

	//更新选择框中的物品列表
	public void updateItemList(){
		lineup.build(ud,getShopItemArray());//通过buildData方法生成类别表
		itemlist.updateCategory();//设置是否可见
		// Unlike init, which jumps to defaultcat(), the subclass decides here which category to
		// restore.
		itemlist.resetCategory();//设置类别
	}

	//根据输入的item,返回商品信息
	ShopData.Item getShopItem(int kind,int id,int num){
		// Linear search matching kind, id and num only; returns the first match, or null when none
		// matches.
		ShopData.Item ret = null;
		ShopData.Item[] list = getShopItemArray();
		for(int l=0;l<list.length;l++){
			if(kind==list[l].kind && id==list[l].id && num==list[l].num){
				ret = list[l];
				break;
			}
		}
		return ret;
	}

	//启动面板
	@Override
	public void start(){
		// Blocks until the show animation finishes before normal start processing.
		performMethodAndWait("show");
		super.start();
	}

	//重载动作执行,判断是购买,还是出售,还是赠送礼物,或者离开
	@Override
	public void actionPerformed(ActionEvent e){
		// Dispatch is by object identity against the stored buttons. Close plays no click sound
		// here, because close() plays its own.
		Object src = e.getSource();
		if(src!=null){
			if(src==menu_close){
				menu_close.performMethod("blink");
				close();
			}else if(src==menu_buy){
				playSound(1029);
				menu_buy.performMethod("blink");
				showBuy();
			}else if(src==menu_sell){
				playSound(1029);
				menu_sell.performMethod("blink");
				showSell();
			}else if(src==menu_rmcharge){
				playSound(1029);
				menu_rmcharge.performMethod("blink");
				showRMChargeWeb();
			}else if(src==menu_present){
				playSound(1029);
				menu_present.performMethod("blink");
				showPresent();
			}
		}
	}

	protected boolean buykey(int code){
		// A shortcut fires only when the key code matches and executable() accepts the button.
		// closekey checks only the code.
		if(code==114 && executable(menu_buy))return true;
		return false;
	}

	protected boolean sellkey(int code){
		if(code==115 && executable(menu_sell))return true;
		return false;
	}

	protected boolean presentkey(int code){
		if(code==116 && executable(menu_present))return true;
		return false;
	}

	protected boolean closekey(int code){
		if(code==27)return true;
		return false;
	}

	//按键的判断
	@Override
	protected boolean processKeyEvent(KeyEvent e){
		// Shortcuts are handled only when the manager's modifier bits under mask 0xc0 are all
		// clear, the language check passes, the event id is 401 and no window method is running.
		// The event is always passed on to super afterwards, whether or not a shortcut fired.
		if((getKWTManager().getModifires() & 0xc0)==0){
			GameSetting set = GameSetting.getSetting();
			if(set.isLanguage("kr")){
				if(e.getID()==401 && !isMethodRunning() ){
					if(buykey(e.getKeyCode())){
						playSound(1029);
						menu_buy.performMethod("blink");
						showBuy();
					}else if(sellkey(e.getKeyCode())){
						playSound(1029);
						menu_sell.performMethod("blink");
						showSell();
					}else if(presentkey(e.getKeyCode())){
						playSound(1029);
						menu_present.performMethod("blink");
						showPresent();
					}else if(closekey(e.getKeyCode())){
						close();
					}
				}
			}
		}
		return super.processKeyEvent(e);
	}

	//同步关闭
	void close(){
		playSound(closesid);
		performMethod("hide");
		// Outside a lounge parent, close only plays the sound and starts hiding. Inside one, it
		// polls every 50 ms until the hide method stops running, then asks the lounge to close the
		// shop under the paint lock.
		if(getParent() instanceof LoungeStagePanel){
			LoungeStagePanel lsp = (LoungeStagePanel)getParent();
			while(isMethodRunning()){
				try{
					Thread.sleep(50);
				}catch(Exception ex){ }
			}
			synchronized(KWTManager.PAINT_LOCK){
				lsp.closeShop();
			}
		}
	}

	//显示商品购买界面
	void showBuy(){
		playSound(closesid);
		// The lounge shows the target panel first; this panel then disappears under the paint lock
		// so no frame paints it half-removed. Without a lounge parent only the sound plays.
		if(getParent() instanceof LoungeStagePanel){//切换到shopbuy
			LoungeStagePanel lsp = (LoungeStagePanel)getParent();
			lsp.showShopBuy();
			synchronized(KWTManager.PAINT_LOCK){
				disappear();
			}
		}
	}

	//显示商品出售界面
	void showSell(){
		playSound(closesid);
		if(getParent() instanceof LoungeStagePanel){//切换到shopsell
			LoungeStagePanel lsp = (LoungeStagePanel)getParent();
			lsp.showShopSell();
			synchronized(KWTManager.PAINT_LOCK){
				disappear();
			}
		}
	}

	//显示链接到GetAmped转帐网页的界面
	public void showRMChargeWeb(){
		// The manager is fetched before close() runs, and the charge process is started with it
		// afterwards.
		KWTManager m = getKWTManager();
		close();
		new LoungeStagePanel.RMChargeProc().start(m);
	}

	//显示礼物购买界面
	public void showPresent(){
		playSound(closesid);
		if(getParent() instanceof LoungeStagePanel){//切换到presentbuy
			LoungeStagePanel lsp = (LoungeStagePanel)getParent();
			lsp.showShopPresent();
			synchronized(KWTManager.PAINT_LOCK){
				disappear();
			}
		}
	}

	//改变商品的类别,根据选择的类别
	public void changeCategory(int cat){
		playSound(1019);
		// Waits for the page-off animation, swaps the category under the paint lock, then waits
		// for the page-on animation, so the list never changes while visible.
		performMethodAndWait("pageoff");
		synchronized(KWTManager.PAINT_LOCK){
			itemlist.setCategory(cat,-1);
		}
		performMethodAndWait("pageon");
		playSound(1036);
	}

	//物品列表基类
	protected abstract class ItemListBase{

		Container catcnt;//种类容器
		Container subcnt;//子容器
		Category[] category;//类别的数组
		SubCategory[] subcategory;//子类别的数组
		int selcat;//选择类别
		int selsub;//选择子类别

		ItemListBase(){ }

		//容器初始化
		ItemListBase(Container c){
			// Tab buttons are named c0 to c12 and subcategory slots sc0 to sc5. Missing names
			// leave null entries, which updateCategory skips. All tabs share one CheckboxGroup.
			catcnt = (Container)findNamedComponent("category",c);
			subcnt = (Container)Container.findNamedComponent("subctab",c);
			category = new Category[13];
			CheckboxGroup g = new CheckboxGroup();
			for(int l=0;l<category.length;l++){
				Container cat = (Container)findNamedComponent("c"+l,catcnt);
				if(cat!=null){
					category[l] = createCategory(l,cat,g);
				}
			}
			subcategory = new SubCategory[6];//商城的分类子表,有6个框
			for(int l=0;l<subcategory.length;l++){
				Container sub = (Container)Container.findNamedComponent("sc"+l,subcnt);
				if(sub!=null){
					subcategory[l] = new SubCategory(sub);
				}
			}
		}

		protected Category createCategory(int id,Container cat,CheckboxGroup g){
			return new Category(id,cat,g);
		}

		//根据类别ID是否可见
		void updateCategory(){
			// Each tab's visibility comes from the current lineup. Afterwards the subcategory
			// slots for the selected category are refreshed, because the lineup may have changed.
			for(int l=0;l<13;l++){
				if(category[l]!=null){
					category[l].setVisible(lineup.visibleCategory(l));
				}
			}
			updateSubCategory(selcat);
		}

		//更新子作用域,根据默认分类,或者选择分类
		void updateSubCategory(int cat){
			int[] s = lineup.getSubCategories(cat);
			int ofs;
			// With several subcategories, the slot strip jumps to the frame equal to their count,
			// and each slot gets its id and a label key of getkey(cat) plus that id. For example,
			// avatar subcategories [0,2,4] give frame 3 and labels ending 0, 2 and 4. The largest
			// category holds six subcategories, matching the six slots.
			if(s!=null && s.length!=1){
				subcnt.skipFrameTo(s.length);
				String key = getkey(cat);
				for(int l=0;l<s.length;l++){
					subcategory[l].setID(s[l]);
					subcategory[l].setText(key+s[l]);
				}
				ofs = s.length;
			}else{
				// With zero or one subcategory the strip shows frame 0 and only slot 0 gets an id:
				// the sole subcategory, or 0 when the category has none.
				subcnt.skipFrameTo(0.0F);
				subcategory[0].setID(s!=null ? s[0] : 0);
				ofs = 1;
			}
			// Unused slots get id -1 so selectsub never matches them against a real subcategory.
			for(int l=ofs;l<subcategory.length;l++){
				subcategory[l].setID(-1);
			}
		}

		//设置分类
		void setCategory(int cat,int sub){
			// Slots are rebuilt only when the category actually changes. Re-selecting the same tab
			// just reselects the subcategory.
			if(selcat!=cat){
				updateSubCategory(cat);//更新子作用域
			}
			category[cat].setSelected(true);
			selcat = cat;
			selectsub(sub);//选择子作用域
		}

		//初始化默认分类
		abstract void resetCategory();

		private void selectsub(int sub){
			// A negative sub means the first slot's id. When no slot carries the requested id, the
			// method retries once with -1, so a stale sub falls back to the first slot.
			if(sub<0)sub = subcategory[0].id;
			selsub = -1;
			for(int l=0;l<subcategory.length;l++){
				if(subcategory[l].id==sub){
					selsub = sub;
					subcategory[l].setSelected(true);
				}else{
					subcategory[l].setSelected(false);
				}
			}
			if(selsub<0){
				selectsub(-1);
			}
		}

		/**
		 * Localization key prefix for the four categories that split into several subcategories;
		 * all others get an empty prefix.
		 */
		String getkey(int cat){
			String ret = "";
			switch(cat){
			case 4:
				ret = "$shop.tab.avator";
				break;
			case 5:
				ret = "$shop.tab.myroom";
				break;
			case 6:
				ret = "$shop.tab.etc";
				break;
			case 11:
				ret = "$shop.tab.material";
				break;
			}
			return ret;
		}

		/**
		 * Forwards a click on its tab to changeCategory with this tab's fixed index.
		 */
		class Category implements ActionListener{
			int id;
			Container cnt;
			Selectable sel;

			Category(int _id,Container c,CheckboxGroup g){
				id = _id;
				cnt = c;
				sel = (Selectable)c;
				sel.setCheckboxGroup(g);
				cnt.addActionListener(this);
			}

			void setSelected(boolean b){
				sel.setSelected(b);
			}

			void setVisible(boolean b){
				cnt.setVisible(b);
			}

			public void actionPerformed(ActionEvent e){
				if(e.getSource()==cnt){
					changeCategory(id);
				}
			}
		}

		/**
		 * Slot frames are 0 for idle, 1 for hover and 2 for selected. Hover effects and clicks are
		 * ignored on the slot whose id equals selsub.
		 */
		class SubCategory extends MouseAdaptor{
			int id = -1;
			Container cnt;
			TextFigure name1;
			TextFigure name2;

			SubCategory(Container c){
				cnt = c;
				name1 = (TextFigure)Container.findNamedFigure("name1",c);
				name2 = (TextFigure)Container.findNamedFigure("name2",c);
				cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
				cnt.addMouseListener(this);
			}

			void setID(int _id){
				id = _id;
			}

			void setText(String s){
				String t = GameSetting.getSetting().getLocalText(s);
				name1.setText(t);
				name2.setText(t);
			}

			void setSelected(boolean b){
				cnt.skipFrameTo(b ? 2 : 0);
			}

			boolean isSelected(){
				if(id==selsub)return true;
				return false;
			}

			@Override
			public void mouseEntered(MouseEvent e){
				if(!isSelected()){
					cnt.playSound(1003);
					cnt.skipFrameTo(1.0F);
				}
			}

			@Override
			public void mouseExited(MouseEvent e){
				if(!isSelected()){
					cnt.skipFrameTo(0.0F);
				}
			}

			@Override
			public void mousePressed(MouseEvent e){
				// A click selects this slot's id inside the current category without changing
				// tabs.
				if(!isSelected()){
					cnt.playSound(1019);
					setCategory(selcat,id);
				}
			}
		}
	}

	/**
	 * The base state is always 0, so unless a subclass overrides it, every item lands in the
	 * ordinary data list and never in limit.
	 */
	final int getItemState(ShopData.Item i){
		return getItemState(i,false);
	}

	int getItemState(ShopData.Item i,boolean checkcart){
		return 0;
	}

	//每种分类对应的subcategory
	private static final Object[] subc_avator = new Object[]{
		new Byte((byte)3),new Byte((byte)2),new Byte((byte)1),new Byte((byte)4),
		new int[]{8,18},
	};

	/**
	 * Each entry's position is the subcategory index, and an entry holds one kind, or several
	 * kinds as an int array. In the avatar table kinds 8 and 18 share index 4, for example.
	 */
	private static final Object[] subc_myroom = new Object[]{
		new Byte((byte)13),new Byte((byte)14),
	};

	//用于页面左下角的商品展示,或者是商品中物品的分配
	protected abstract class ShopItemLineupBase{

		/**
		 * Index equals category id. The array is refilled with new objects on every build, so data
		 * from the previous build is discarded.
		 */
		final CategoryData[] category = new CategoryData[13];

		//初始化category
		final void build(UserData ud,ShopData.Item[] shop){
			// The order is fixed: create empty categories, let the subclass add items, then freeze
			// every category into arrays.
			for(int l=0;l<category.length;l++){
				category[l] = new CategoryData(l);
			}
			buildData(ud,shop);
			finish();
		}

		//通过商品列表生成类别表
		protected abstract void buildData(UserData ud,ShopData.Item[] shop);

		//是否能买的界定
		protected abstract boolean enableShopItem(ShopData.Item si,UserData ud);

		//生成执有subcategory的项数组
		protected void finish(){
			for(int l=0;l<category.length;l++){
				category[l].finish();
			}
		}

		//根据输入的item的category,设置该项category是否可见
		protected boolean addItem(ShopData.Item i,boolean visiblecat){
			boolean ret = false;
			// An item counts only when its category exists, enableShopItem accepts it and the
			// category finds a subcategory for it. visiblecat shows the tab even when the item is
			// rejected.
			if(i!=null && existsCategory(i.category)){
				int cat = i.category;
				ret = enableShopItem(i,ud) && category[cat].addItem(i);
				if(ret || visiblecat){
					category[cat].setVisible(true);
				}
			}
			return ret;
		}

		//是否属于category的编号
		protected boolean existsCategory(int cat){
			boolean newmedal = GameSetting.getSetting().new_medal;
			// Accepts 1 to 12, but 7 is rejected when new_medal is on and 11 when it is off. For
			// example, cat 11 with new_medal false returns false, so material items are ignored.
			if(cat>0 && cat<category.length && !(newmedal && cat==7) && !(!newmedal && cat==11))return true;
			return false;
		}

		//输入类别获得类别是否可见
		boolean visibleCategory(int cat){
			if(cat>=0 && cat<category.length && category[cat].isVisible())return true;
			return false;
		}

		//获得类别
		CategoryData getCategory(int cat){
			// A category is returned only when at least one item was added to it. Otherwise all
			// lookups below return null or 0.
			return cat>=0 && cat<category.length && category[cat].isEnabled() ? category[cat] : null;
		}

		//获得类别数组
		int[] getSubCategories(int cat){
			CategoryData c = getCategory(cat);
			return c!=null ? c.getSubCategories() : null;
		}

		//获得item数量
		int getItemsNum(int cat,int sub){
			CategoryData c = getCategory(cat);
			return c!=null ? c.getItemsNum(sub) : 0;
		}

		//获得item
		ItemDataBase[] getItems(int cat,int sub){
			CategoryData c = getCategory(cat);
			return c!=null ? c.getItems(sub) : null;
		}

		//根据类别编号以及偏移量和显示个数,从中选出需要显示的item数组
		ItemDataBase[] getItems(int cat,int sub,int ofs,int num){
			CategoryData c = getCategory(cat);
			return c!=null ? c.getItems(sub,ofs,num) : null;
		}

		//找到si的类别,根据subcategory,得到item数组
		ItemDataBase searchItem(ShopData.Item si){
			// Walks the item's subcategories in order and stops at the first group holding an
			// exact match on kind, id, num and usableDays. Returns null when none holds it.
			ItemDataBase ret = null;
			if(si!=null){
				int[] s = getSubCategories(si.category);//提取商品的类别对应的子类别数组
				if(s!=null){//子类别数组
					for(int l=0;ret==null && l<s.length;l++){//得到每个子类别对应的item数组
						ItemDataBase[] i = getItems(si.category,s[l]);//根据category,subcategory获得item数组
						for(int k=0;k<i.length;k++){
							if(i[k].containsItem(si)){
								ret = i[k];
								break;
							}
						}
					}
				}
			}
			return ret;
		}

		//创建指定长度的item数组
		protected abstract ItemDataBase[] createItemDataArray(int num);

		//创建一件物品的数据
		protected abstract ItemDataBase createItemData(int cat,int subcat,ShopData.Item si);

		//每种类别的商品项
		class CategoryData{
			int catid;
			boolean enabled;
			boolean visible;
			SubCategoryData[] subcat;

			//按照item所属的类别，数组化
			CategoryData(int cat){
				// Slot counts: 5 for category 4, 2 for 5 and 6, 6 for 11 and 1 for all others. A
				// subcategory id that is not below this count is rejected in addItem.
				catid = cat;
				int num;
				switch(cat){
				case 4:
					num = subc_avator.length;//=5
					break;
				case 5:
					num = subc_myroom.length;
					break;
				case 6:
					num = 2;
					break;
				case 11:
					num = 6;
					break;
				default:
					num = 1;
					break;
				}
				subcat = new SubCategoryData[num];
			}

			//类别是否执有
			boolean isEnabled(){
				return enabled;
			}

			//设置类别是否可见
			void setVisible(boolean b){
				visible = b;
			}

			//判断每个类别是否可见
			boolean isVisible(){
				// Category 0 always reports visible; others only after setVisible(true).
				if(!visible && catid!=0)return false;//不可见
				return true;
			}

			//生成执有subcategory的item数组
			protected void finish(){
				if(!isEnabled())return;
				for(int l=0;l<subcat.length;l++){
					if(subcat[l]!=null)subcat[l].finish();
				}
			}

			//得到每个物品所属子类别的ID
			private int subc(Object[] c,int kind){
				// Returns the index of the first entry containing kind, using argc as the entry's
				// kind count and argi as its k-th kind. For example, avatar kind 18 gives 4. An
				// unknown kind gives c.length (5 for avatars), which addItem then rejects.
				int idx;
				for(idx=0;idx<c.length;idx++){
					int len = RaldelinUtil.argc(c[idx]);//获取长度
					int k;
					for(k=0;k<len && kind!=RaldelinUtil.argi(c[idx],k);k++);
					if(k<len)break;
				}
				return idx;//找不到时返回c.length
			}

			//材料的子类别
			private int matsubc(ShopData.Item si){
				UserItems.Item i = new UserItems.Item(si.kind,si.id);
				int ret = 0;
				// Accessory cores map to 5 and dungeon materials to 4. A material with a card
				// skill uses its card skill type. Otherwise the strictly largest of power, trick
				// and life gives 0, 1 or 2, and ties give 3. For example, power 5, trick 5 and
				// life 2 give 3.
				if(i.isAccessoryCore()){
					ret = 5;
				}else if(i.isDungeonMaterial()){
					ret = 4;
				}else{
					MaterialData md = GameSetting.getSetting().getMaterial(si.id);
					ret = md.cardskill>0 ? md.cardskilltype :
						(md.power>md.trick && md.power>md.life ? 0 :
						 (md.trick>md.power && md.trick>md.life ? 1 :
						  (md.life>md.power && md.life>md.trick ? 2 : 3)));
				}
				return ret;
			}

			//输入item,根据catid获得子类别ID
			private int getSubID(ShopData.Item si){
				int ret = 0;
				switch(catid){
				case 4:
					ret = subc(subc_avator,si.kind);
					break;
				case 5:
					ret = subc(subc_myroom,si.kind);//家居
					break;
				case 6:
					// Category 6 puts kind 25 in subcategory 1 and everything else in 0.
					// Categories without a case always use 0.
					ret = si.kind==25 ? 1 : 0;
					break;
				case 11:
					ret = matsubc(si);
					break;
				}
				return ret;
			}

			//返回已有商品的子类别编号数组
			int[] getSubCategories(){
				// First counts the non-null slots, then collects their indices. For example, slots
				// [x,null,y,null,null] give [0,2]. Returns null, not an empty array, when the
				// category is empty.
				int[] ret = null;
				int c = 0;
				for(int l=0;l<subcat.length;l++){
					if(subcat[l]!=null)c++;
				}
				if(c>0){
					ret = new int[c];
					c = 0;
					for(int l=0;l<subcat.length;l++){
						if(subcat[l]!=null)ret[c++] = l;
					}
				}
				return ret;
			}

			//输入商品,加入所属子类别的SubCategoryData
			protected boolean addItem(ShopData.Item si){
				boolean ret = false;
				int sid = getSubID(si);//对类别进行细分
				// Marks the category enabled as soon as one item is accepted, and creates the
				// subcategory on first use.
				if(sid<subcat.length){//超出子类别范围的不加入
					if(subcat[sid]==null){
						subcat[sid] = new SubCategoryData(sid);//每个子类别一个SubCategoryData
					}
					subcat[sid].addItem(si);//子商品列表新增一个item种类
					ret = true;
					enabled = true;
				}
				return ret;
			}

			int getItemsNum(int sub){
				int ret = 0;
				if(sub>=0 && sub<subcat.length && subcat[sub]!=null){
					ret = subcat[sub].getItemsNum();
				}
				return ret;
			}

			//获得item
			ItemDataBase[] getItems(int sub){
				ItemDataBase[] ret = null;
				if(sub>=0 && sub<subcat.length && subcat[sub]!=null){
					ret = subcat[sub].getItems();
				}
				return ret;
			}

			//根据偏移量和显示个数以及子类别,从中选出需要显示的item数组
			ItemDataBase[] getItems(int sub,int ofs,int num){
				ItemDataBase[] ret = null;
				if(sub>=0 && sub<subcat.length && subcat[sub]!=null){
					ret = subcat[sub].getItems(ofs,num);
				}
				return ret;
			}

			//子类别的商品数据
			class SubCategoryData{
				int subid;
				ItemDataBase[] items;
				boolean finished;
				ArrayList data = new ArrayList();
				ArrayList limit = new ArrayList();

				SubCategoryData(int subcat){
					subid = subcat;
				}

				/**
				 * Searches backwards so the most recent group is tried first. A variation joins
				 * that group; otherwise a new group is created. A null list, as after finish, is
				 * returned unchanged.
				 */
				private ArrayList addItem(ArrayList list,ShopData.Item si){
					if(list!=null){
						for(int l=list.size()-1;l>=0;l--){
							ItemDataBase i = (ItemDataBase)list.get(l);
							if(i.isVariation(si)){
								i.addItem(si);
								return list;
							}
						}
						ItemDataBase add = createItemData(catid,subid,si);
						list.add(add);
						return list;
					}else{
						return list;
					}
				}

				private void addItem(ShopData.Item si){
					int s = getItemState(si);//判断物品执有状态
					// Items in state 5 or 6 go to limit, so they end up after all ordinary items
					// in the final array.
					if(s!=5 && s!=6){
						data = addItem(data,si);
					}else{
						limit = addItem(limit,si);
					}
				}

				private ItemDataBase[] toArray(){
					ItemDataBase[] ret = items;
					// Concatenates data, then limit. For example, 3 data groups and 2 limit groups
					// give 5 entries, with the limit groups at indices 3 and 4. After finish both
					// lists are null and the stored items are returned.
					if(data!=null && limit!=null){
						ret = createItemDataArray(data.size()+limit.size());
						ItemDataBase[] dt = (ItemDataBase[])data.toArray(createItemDataArray(data.size()));
						System.arraycopy(dt,0,ret,0,dt.length);
						ItemDataBase[] lt = (ItemDataBase[])limit.toArray(createItemDataArray(limit.size()));
						System.arraycopy(lt,0,ret,dt.length,lt.length);
					}
					return ret;
				}

				protected void finish(){
					// Freezes the array, drops both lists so later adds are discarded, then
					// freezes every group.
					items = toArray();
					limit = null;
					data = null;
					finished = true;
					for(int l=0;l<items.length;l++){
						items[l].finish();
					}
				}

				int getItemsNum(){
					return getItems().length;
				}

				ItemDataBase[] getItems(){
					return finished ? items : toArray();
				}

				ItemDataBase[] getItems(int ofs,int num){
					ItemDataBase[] ret = null;
					ItemDataBase[] i = getItems();
					// Returns null when ofs is at or past the end. Otherwise it returns at most
					// num entries. For example, 10 items with ofs 8 and num 6 give 2 entries.
					if(ofs<i.length){
						ret = createItemDataArray(Math.min(num,i.length-ofs));
						for(int l=0;l<ret.length;l++){
							ret[l] = i[ofs+l];
						}
					}
					return ret;
				}
			}
		}

		//每件物品
		protected abstract class ItemDataBase{
			int catid;
			int subid;

			protected ShopData.Item top;
			protected ShopData.Item[] sa;
			boolean finished;

			/**
			 * Holds the other items grouped with top until finish. addItem ignores items added
			 * after finish.
			 */
			ArrayList varlist;//同一组商品的变种

			ItemDataBase(int cat,int subcat,ShopData.Item si){
				catid = cat;
				subid = subcat;
				top = si;
			}

			abstract boolean isVariation(ShopData.Item si);

			void addItem(ShopData.Item si){
				if(!finished){
					if(varlist==null){//每件物品分配一个变种库
						varlist = new ArrayList();
					}
					varlist.add(si);
				}
			}

			private ShopData.Item[] toArray(){
				ShopData.Item[] ret = null;
				// With variations, the result is top followed by them in insertion order. Without
				// variations, it is whatever top.getItems() returns.
				if(varlist!=null){
					int s = varlist.size();
					ret = new ShopData.Item[1+s];
					ret[0] = top;//存第一项
					System.arraycopy(varlist.toArray(new ShopData.Item[s]),0,ret,1,s);//存第一项后的项
				}else{//无变种
					ret = top.getItems();
				}
				return ret;
			}

			protected void finish(){
				sa = toArray();
				varlist = null;
				finished = true;
			}

			//返回商品信息
			public ShopData.Item[] getItems(){
				return finished ? sa : toArray();
			}

			//根据编号获得商品
			public ShopData.Item getItem(int idx){
				ShopData.Item[] i = getItems();
				return idx>=0 && idx<i.length ? i[idx] : null;
			}

			//查找商品的下标
			public int showIndexOf(UserItems items){
				// Returns the index of the first item whose own state equals the group's combined
				// state from getState, or -1.
				int ret = -1;
				int state = getState();
				ShopData.Item[] i = getItems();
				for(int l=0;l<i.length;l++){
					if(state==getItemState(i[l])){//判断商品执有状态
						ret = l;
						break;
					}
				}
				return ret;
			}

			//根据用户物品,获得查询到的商品信息
			public ShopData.Item getShowItem(UserItems items){
				return getItem(showIndexOf(items));
			}

			//寻找商品项
			public int indexOf(ShopData.Item si){
				ShopData.Item[] i = getItems();
				int ret = -1;
				for(int l=0;l<i.length;l++){
					// Unlike getShopItem, this also compares usableDays, so the same item sold for
					// different durations is told apart.
					if(si.kind==i[l].kind && si.id==i[l].id && si.num==i[l].num && si.usableDays==i[l].usableDays){
						ret = l;
						break;
					}
				}
				return ret;
			}

			public boolean containsItem(ShopData.Item si){
				if(indexOf(si)>=0)return true;
				return false;
			}

			public boolean containsPack(ShopData.Item si){
				boolean ret = false;
				ShopData.Item[] i = getItems();
				FluidSetting set = FluidSetting.getSetting();
				for(int l=0;!ret && l<i.length;l++){
					ShopData.Item[] itemlist = null;
					// Only kinds 21 and 26 are expanded, through the item pack and auto-set item
					// pack tables. A pack member matches on kind and id alone, and a pack id
					// missing from the table is skipped.
					if(i[l].kind==21){
						ShopItemPackData p = set.getItemPack(i[l].id);
						if(p!=null){
							itemlist = p.itemlist;
						}
					}else if(i[l].kind==26){
						ShopAutoSetItemPackData p = set.getAutoSetItemPack(i[l].id);
						if(p!=null){
							itemlist = p.itemlist;
						}
					}
					if(itemlist!=null){
						for(int k=0;k<itemlist.length;k++){
							ShopData.Item pi = itemlist[k];
							if(si.kind==pi.kind && si.id==pi.id){
								ret = true;
								break;
							}
						}
					}
				}
				return ret;
			}

			//判断商品执有状态
			public int getState(){
				ShopData.Item[] i = getItems();
				// Starts from the first item's state and stops early once it is 4 or 5.
				int st = getItemState(i[0]);//初始状态
				for(int l=1;l<i.length && st!=4 && st!=5;l++){
					int t = getItemState(i[l]);
					// 0 replaces unless the state is 3; 1, 7, 8 and 9 replace only a 2; 3 to 6
					// always replace. For example, states [2,1,0] give 2, then 1, then 0, while
					// [3,0] stays 3.
					switch(t){
					case 0:
						if(st!=3)st = t;
						break;
					case 1:
					case 7:
					case 8:
					case 9:
						if(st==2)st = t;
						break;
					case 3:
					case 4:
					case 5:
					case 6:
						st = t;
						break;
					}
				}
				return st;
			}
		}
	}
}

/*
 * Runs repeated random draws against the loaded game data and writes each run's results to CSV
 * files in a "PTestRes" folder. Four kinds of draw are covered: mix machine results, guardian
 * episode rewards, tournament stage rewards and gacha pulls. A button press goes through
 * testPreparation, which refuses to start while a run is active, reads the trial count, resets the
 * progress bar and creates the folder; then the matching test runs, and testPostProcessing clears
 * the busy flag. Reward and gacha tests also tally identical items with countItem into lists of
 * SumItem and append a sorted frequency table through outputSumItems.
 */
package tool;

import ga2.client.LookAndFeel;
import ga2.client.ui.MixSelectPanel;
import ga2.data.AmpedItem;
import ga2.data.GachaData;
import ga2.data.GuardianData;
import ga2.data.MaterialData;
import ga2.data.MixMachine;
import ga2.data.SkillData;
import ga2.data.TournamentData;
import ga2.data.TreasureTable;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.gfx.AmpedScene;
import ga2.laf.amped2.AmpedDialog;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import raldelin.gfx.StaticModel;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextField;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ApplicationEvent;
import raldelin.kwt.event.ApplicationListener;
import raldelin.util.SoundManager;

/**
 * Application shell with a fixed 370x600 window; init sets up the model renderer and sound and
 * loads the settings, and createRoot supplies the one RootPanel that does all the testing.
 */
public class GA2ProbabilityTester extends KWTApp implements ApplicationListener
{
	static final int WIDTH  = 370;
	static final int HEIGHT = 600;

	GameSetting     gameSetting;

	RootPanel       rootPanel;

	//--------------------------------------------------
	public GA2ProbabilityTester()
	{
		setRect(0, 0, WIDTH, HEIGHT);
	}
	public void init()
	{
		StaticModel.setDefaultModelRendererFactory(new AmpedScene.AmpedRendererFactory());
		SoundManager.init();

		gameSetting = GameSetting.getSetting();
		// Registers for application events, which performApplicationEvent ignores.
		kwtmanager.addApplicationListener(this);
	}

	protected int getWidth()  { return WIDTH;  }
	protected int getHeight() { return HEIGHT; }
	protected Container createRoot()
	{
		rootPanel = new RootPanel();
		return rootPanel;
	}
	public void performApplicationEvent(ApplicationEvent e) {}



	//=========================================================================
	class RootPanel extends Container
	{
		KWTStruct  kwtStruct;
		Container  mixmachineBtn;
		Container  guardianRewardBtn;
		Container  tourRewardBtn;
		Container  gachaBtn;
		Container  progressBar;

		TextField  lowerScore;
		TextField  upperScore;
		TextField  gachaNo;
		TextField  tryNumTF;

		/**
		 * Number of trials per test; testPreparation resets it from the text field before every
		 * run, so the value here only matters before the first run.
		 */
		int        tryNum = 1000;

		/**
		 * Busy flag shared by the UI thread and the mix machine thread; while it is true, new
		 * button presses are ignored.
		 */
		boolean    outputting;

		public RootPanel()
		{
			// The layout comes from this kwt document, and every findNamedComponent cast below
			// requires a component of that name and type in it.
			kwtStruct = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/probabilitytest.kwt");

			setStruct(kwtStruct);

			mixmachineBtn      = (Container)findNamedComponent("mix_machine", this);
			guardianRewardBtn  = (Container)findNamedComponent("guardian_reward", this);
			tourRewardBtn      = (Container)findNamedComponent("tour_reward", this);
			gachaBtn           = (Container)findNamedComponent("gacha", this);
			progressBar        = (Container)findNamedComponent("progressBar", this);

			lowerScore         = (TextField)findNamedComponent("lower_score", this);
			upperScore         = (TextField)findNamedComponent("upper_score", this);
			gachaNo            = (TextField)findNamedComponent("gacha_no", this);
			tryNumTF           = (TextField)findNamedComponent("trynum", this);

			mixmachineBtn.addActionListener(this);
			guardianRewardBtn.addActionListener(this);
			tourRewardBtn.addActionListener(this);
			gachaBtn.addActionListener(this);

			tryNumTF.setText("1000");
		}

		/**
		 * The mix machine branch does not call testPostProcessing, because mixmachineTest returns
		 * as soon as its thread starts; the thread clears the flag when it finishes. The other
		 * three tests run to completion on this thread before the flag is cleared.
		 */
		public void actionPerformed(ActionEvent e)
		{
			Object  obj = e.getSource();

			if( obj == mixmachineBtn)
			{
				boolean   res = testPreparation();
				if( res)
				{
					mixmachineTest();
				}
			}
			else if( obj == guardianRewardBtn)
			{
				boolean   res = testPreparation();
				if( res)
				{
					guardianRewardTest();
					testPostProcessing();
				}
			}
			else if( obj == tourRewardBtn)
			{
				boolean   res = testPreparation();
				if( res)
				{
					tourRewardTest();
					testPostProcessing();
				}
			}
			else if( obj == gachaBtn)
			{
				boolean   res = testPreparation();
				if( res)
				{
					gachaTest();
					testPostProcessing();
				}
			}
		}

		/**
		 *  回数や、進捗表示の初期化や、出力先の作成等を行う。
		 *  @return  初期化に成功したら true
		 */
		boolean testPreparation()
		{
			// A second press while a run is in progress returns false, so the caller skips the
			// test and leaves the running test's state alone.
			if( outputting)
			{
				return false;
			}

			outputting = true;

			// An empty trial field falls back to 1000; any other text must parse as an integer.
			tryNum = 1000;
			String   str = tryNumTF.getText();
			if( str != null && !str.equals(""))
			{
				tryNum = Integer.parseInt(str);
			}
			// Progress bar changes are made under the paint lock so they don't interleave with
			// painting; frame 0 is the empty bar.
			synchronized( KWTManager.PAINT_LOCK)
			{
				progressBar.skipFrameTo(0);
			}
			try
			{
				// Pauses 200 ms after the reset, before the test begins.
				Thread.sleep(200);
			}
			catch( Exception ex){}

			// 出力フォルダを作成する
			File  dir = new File( "PTestRes");
			// mkdir simply returns false if the folder already exists, so repeated runs reuse it.
			// Output files in it are overwritten, not appended to.
			dir.mkdir();

			return true;
		}

		/**
		 *  テスト後処理
		 */
		void testPostProcessing()
		{
			outputting = false;
		}



		void  mixmachineTest()
		{
			MixmachineTestThread   test = new MixmachineTestThread();
			// Runs on its own thread because it has to wait for the user to pick items in a
			// dialog.
			test.start();
		}
		class MixmachineTestThread extends Thread
		{
			MixSelectPanel    mixmachine;

			MixmachineTestThread()
			{
				super("MixmachineTest-Thread");
			}

			/**
			 * Builds a mix selection panel from the test user and a full item set, shows it as a
			 * non-modal dialog, then waits here until the user closes it.
			 */
			public void run()
			{
				UserInfo    ui          = UserInfo.getTest();
				UserItems   items       = UserItems.getFullItems();

				mixmachine = new MixSelectPanel( true);
				mixmachine.setData( ui, items, null);
				mixmachine.p.setPosition( 0, -48);
				AmpedDialog.showNonModalAmpedDialog( mixmachine, -225, -50, getKWTManager());

				// Polls every 100 ms; getEvent stays negative until the panel reports a choice.
				for(;;)
				{
					try
					{
						Thread.sleep(100);
					}
					catch( Exception ex){}
					if( mixmachine.getEvent() >= 0)
					{
						break;
					}
				}
				mixmachine.close();

				// Only event 0 produces output; any other event just closes the dialog and ends
				// the run.
				if( mixmachine.getEvent() == 0)
				{
					try
					{
						outputResult();
					}
					catch( Exception ex)
					{
						ex.printStackTrace();
					}
				}
				// Runs whether or not output failed, so the busy flag is always released.
				testPostProcessing();
			}

			/**
			 * Writes the chosen accessory, optional mix accessory and materials as a header, then
			 * one row per trial with force, skill and irregular flag for each of the three
			 * results.
			 */
			void  outputResult() throws Exception
			{
				GameSetting      setting = GameSetting.getSetting();
				BufferedWriter   bw      = null;

				UserItems.Item   accs    = mixmachine.getAccs();
				UserItems.Item   mixAccs = mixmachine.getMixAccs();
				int[]            materials = mixmachine.getMaterials();

				try
				{
					bw = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( "PTestRes/mixresult.csv")));

					// Output materials
					bw.write( "Accessory,"+setting.getAccs( accs.id).getName());
					bw.newLine();
					bw.write( "Mix Acces,");
					if( mixAccs != null)
					{
						bw.write( setting.getAccs( mixAccs.id).getName());
					}
					bw.newLine();
					for( int i = 0; i < materials.length; i++)
					{
						MaterialData     material = setting.getMaterial( materials[i]);
						bw.write( "Material"+(i+1)+",");
						if( material != null)
						{
							bw.write( material.getName());
						}
						bw.newLine();
					}
					bw.newLine();

					// Each result takes three columns: force, skill name, and irregular marker.
					bw.write( "TestNo, Power, Skill1, Irregular, Trick, Skill2, Iregular, Life, Skill3, Iregular");
					bw.newLine();

					// Test results
					MixMachine   mix   = GameSetting.getSetting().mixmachine;
					// The seed starts at the current time and advances by 100 each trial, so every
					// mix call in a run gets a different seed.
					long         seed  = System.currentTimeMillis();
					for( int i = 0; i < tryNum; i++)
					{
						MixMachine.MixResult[]     res = mix.mix( materials, (mixAccs != null ? mixAccs.id : 0), seed, null);
						String      str = ""+(i + 1);
						SkillData   skill;

						// Reads exactly three results per mix; the header assumes mix returns at
						// least that many.
						for( int j = 0; j < 3; j++)
						{
							str += ","+res[j].force+",";
							skill = setting.getSkill( res[j].skill);
							if( skill != null)
							{
								// An inherited skill is marked by a leading "#" before its name.
								if( res[j].inherited)
								{
									str += "#";
								}
								str += skill.name;
							}
							// An irregular result puts " *" in its column; otherwise the column is
							// left empty.
							if( res[j].irregular)
							{
								str += ", *";
							}
							else
							{
								str += ",";
							}
						}

						bw.write( str);
						bw.newLine();

						seed += 100;

						synchronized( KWTManager.PAINT_LOCK)
						{
							// The bar runs from frame 0 to 10 in proportion to completed trials;
							// for example, with 1000 trials, after i = 499 the target is 500 /
							// 1000 * 10 = 5.0.
							progressBar.play( progressBar.getFrame(), Math.min( 10, (i + 1) / (float)tryNum * 10.0f), 7.0f, 1);
						}
					}
				}
				catch( Exception ex)
				{
					throw ex;
				}
				finally
				{
					if( bw != null)  bw.close();
				}
			}
		}

		/**
		 *  全てのグランドクエストステージの報酬アイテムを計算
		 */
		void  tourRewardTest()
		{
			// Empty score fields stay at -1. When both are -1, each stage is tested at the four
			// reference scores; otherwise it is tested with random scores in the given range.
			int            lScore, uScore;
			GameSetting    setting = GameSetting.getSetting();

			try
			{
				lScore = -1;
				uScore = -1;

				String   str = lowerScore.getText();
				if( str != null && !str.equals(""))
				{
					lScore = Integer.parseInt( str);
				}
				str = upperScore.getText();
				if( str != null && !str.equals(""))
				{
					uScore = Integer.parseInt( str);
				}

				// Reversed bounds are swapped, so a lower of 800 and an upper of 200 become the
				// range 200 to 800.
				if( lScore > uScore)
				{
					int  tmp = lScore;
					lScore = uScore;
					uScore = tmp;
				}

				// A first pass counts the qualifying stages so progress can be shown as a
				// fraction; both passes use the same filter: a stage must exist, have no
				// randomstage and not be private.
				int     stageNum = 0, outputNum = 0;
				for( int i = 0; i < setting.tour.length; i++)
				{
					if( setting.tour[i] != null)
					{
						for( int j = 0; j < setting.tour[i].numStage(); j++)
						{
							if( setting.tour[i].getStage( j) != null && setting.tour[i].getStage( j).randomstage == null
								&& !setting.tour[i].getStage( j).isPrivately())
 							{
 								stageNum++;
							}
						}
					}
				}

				for( int i = 0; i < setting.tour.length; i++)
				{
					if( setting.tour[i] != null)
					{
						for( int j = 0; j < setting.tour[i].numStage(); j++)
						{
							if( setting.tour[i].getStage( j) != null && setting.tour[i].getStage( j).randomstage == null
								&& !setting.tour[i].getStage( j).isPrivately())
 							{
 								if( lScore == -1 && uScore == -1)
 								{
									tournamentReward( setting.tour[i], setting.tour[i].getStage( j));
 								}
 								else
 								{
									tournamentReward( setting.tour[i], setting.tour[i].getStage( j), lScore, uScore);
 								}
								outputNum++;
								synchronized( KWTManager.PAINT_LOCK)
								{
									progressBar.play( progressBar.getFrame(), Math.min( 10, outputNum / (float)stageNum * 10.0f), 7.0f, 1);
								}
							}
						}
					}
				}
			}
			catch( Exception ex)
			{
				ex.printStackTrace();
			}
		}

		/**
		 * Draws the stage's treasure at each of the four reference scores from TreasureTable and
		 * writes them as four side-by-side blocks of eight columns. One file is written per tour
		 * and stage name.
		 */
		void  tournamentReward( TournamentData tourData, TournamentData.Stage stage) throws Exception
		{
			GameSetting      setting = GameSetting.getSetting();
			BufferedWriter   bw      = null;
			AmpedItem        item    = null;
			// Twelve tallies: the tally for score slot i and item position k is at i * 3 + k. For
			// example, slot 2, item 1 is at index 7.
			ArrayList[]      sumItem = new ArrayList[4 * 3];
			int[]            score   = new int[4];

			for( int i = 0; i < score.length; i++)
			{
				score[i] = TreasureTable.getReferenceScore( i);
			}

			for( int i = 0; i < sumItem.length; i++)
			{
				sumItem[i] = new ArrayList();
			}

			try
			{
				bw = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( "PTestRes/"+tourData.name+"_"+stage.name+".csv")));

				// Title を出力
				for( int i = 0; i < 4; i++)
				{
					bw.write( "Score : "+score[i]+",,,,,,,,");
				}
				bw.newLine();
				for( int i = 0; i < 4; i++)
				{
					bw.write( "TestNo, Item1, Item1 Num, Item2, Item2 Num, Item3, Item3 Num,,");
				}
				bw.newLine();

				// テスト出力
				for( int j = 0; j < tryNum; j++)
				{
					String     str = "";
					UserItems.Item[] items;
					for( int i = 0; i < 4; i++)
					{
						// Indexing the tallies as i * 3 + k relies on getTreasureItems returning
						// at most three items.
						items = stage.getTreasureItems( score[i], 0);
						str += j + 1;
						for( int k = 0; k < items.length; k++)
						{
							if( items[k] != null)
							{
								item = setting.getAmpedItem( items[k].kind, items[k].id);
								if( item != null)
								{
									str += ","+item.getName()+","+items[k].num;
									countItem( sumItem[i*3+k], items[k]);
								}
							}
							// Whether an item is present or not, it adds two columns (name and
							// count), so the columns stay lined up with the header.
							if( items[k] == null || item == null)
							{
								str += ",,";
							}
						}
						str += ",,";
					}

					bw.write( str);
					bw.newLine();
				}

				// アイテム集計のテスト出力
				String[]    label = new String[4*3];
				for( int i = 0; i < 4; i++)
				{
					for( int j = 0; j < 3; j++)
					{
						label[i*3+j] = "Score:"+score[i]+" Item"+(j+1);
					}
				}
				// With row 3 and col 4, outputSumItems reads label k * 3 + i, which matches the i
				// * 3 + j order used to build the labels here.
				outputSumItems( bw, sumItem, label, 3, 4);

				bw.close();
			}
			catch( Exception ex)
			{
				ex.printStackTrace();
				throw ex;
			}
			finally
			{
				if( bw != null)  bw.close();
			}
		}

		/**
		 * Variant for a score range: each trial draws one score uniformly within the range
		 * inclusive, writes it beside the items, and tallies by item position only.
		 */
		void  tournamentReward( TournamentData tourData, TournamentData.Stage stage, int lowerScore, int upperScore) throws Exception
		{
			GameSetting      setting = GameSetting.getSetting();
			BufferedWriter   bw      = null;
			Random           rand    = new Random();
			AmpedItem        item    = null;
			ArrayList[]      sumItem = new ArrayList[3];

			for( int i = 0; i < sumItem.length; i++)
			{
				sumItem[i] = new ArrayList();
			}

			try
			{
				bw = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( "PTestRes/"+tourData.name+"_"+stage.name+".csv")));

				// Title を出力
				bw.write( "Score : "+lowerScore + " - " + upperScore+",,,,,,,,");
				bw.newLine();
				bw.write( "TestNo, Score, Item1, Item1 Num, Item2, Item2 Num, Item3, Item3 Num,,");
				bw.newLine();

				// テスト出力
				int          score;
				UserItems.Item[] items;
				for( int j = 0; j < tryNum; j++)
				{
					// For example, a lower bound of 100 and an upper bound of 150 give
					// nextInt(51), which returns 0 to 50, so the score falls between 100 and 150.
					score = lowerScore + rand.nextInt( upperScore - lowerScore + 1);

					String     str = "";

					items = stage.getTreasureItems( score, 0);
					str += j + 1 + "," + score;
					for( int k = 0; k < items.length; k++)
					{
						if( items[k] != null)
						{
							item = setting.getAmpedItem( items[k].kind, items[k].id);
							if( item != null)
							{
								str += ","+item.getName()+","+items[k].num;
								countItem( sumItem[k], items[k]);
							}
						}
						if( items[k] == null || item == null)
						{
							str += ",,";
						}
					}

					bw.write( str);
					bw.newLine();
				}

				// アイテム集計のテスト出力
				String[]    label = new String[3];
				for( int i = 0; i < label.length; i++)
				{
					label[i] = "Item"+(i+1);
				}
				// One column of three tallies, one for each item position.
				outputSumItems( bw, sumItem, label, 3, 1);

				bw.close();
			}
			catch( Exception ex)
			{
				ex.printStackTrace();
				throw ex;
			}
			finally
			{
				if( bw != null)  bw.close();
			}
		}

		/**
		 *  ガーディアンクエスト報酬のテスト
		 */
		void  guardianRewardTest()
		{
			// Counts the non-null episodes first so the progress fraction has a denominator, then
			// writes one file per episode. No guardian data means no files.
			GameSetting    setting = GameSetting.getSetting();

			try
			{
				int     stageNum = 0, outputNum = 0;
				if( setting.getGuardian() != null)
				{
					for( int i = 0; i < setting.getGuardian().episode.length; i++)
					{
						if( setting.getGuardian().episode[i] != null)
						{
							stageNum++;
						}
					}
				}

				if( setting.getGuardian() != null)
				{
					for( int i = 0; i < setting.getGuardian().episode.length; i++)
					{
						if( setting.getGuardian().episode[i] != null)
						{
							guardianReward(setting.getGuardian().episode[i]);
							outputNum++;
							synchronized( KWTManager.PAINT_LOCK)
							{
								progressBar.play( progressBar.getFrame(), Math.min( 10, outputNum / (float)stageNum * 10.0f), 7.0f, 1);
							}
						}
					}
				}
			}
			catch( Exception ex)
			{
				ex.printStackTrace();
			}
		}

		/**
		 *  ガーディアンのエピソードステージの報酬アイテムを
		 *  テスト回数分算出し、ファイルへ出力。完了時に集計も実施
		 */
		void  guardianReward( GuardianData.Episode episode) throws Exception
		{
			GameSetting      setting = GameSetting.getSetting();
			BufferedWriter   bw      = null;
			AmpedItem        item    = null;
			// Tallies 0 to 2 hold the completed-case items and tallies 3 to 5 the failed-case
			// items, matching the label layout passed to outputSumItems with row 3 and col 2.
			ArrayList[]      sumItem = new ArrayList[6];

			for( int i = 0; i < sumItem.length; i++)
			{
				sumItem[i] = new ArrayList();
			}

			// ファイル名に使用するエピソード番号の算出
			int    episodeNo = 0;
			// The file number is the episode's position in the array, found by identity; it stays
			// 0 if the episode is not found.
			for( int i = 0; i < setting.getGuardian().episode.length; i++)
			{
				if( episode == setting.getGuardian().episode[i])
				{
					episodeNo = i;
					break;
				}
			}

			try
			{
				// Pads to three digits, so episode 7 is written to episode-007.csv.
				String    str = String.format("%03d", episodeNo);
				bw = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( "PTestRes/episode-"+str+".csv")));

				// Title
				bw.write( "Completed,,,,,,,,Failed");
				bw.newLine();
				bw.write( "TestNo, Item1, Item1 Num, Item2, Item2 Num, Item3, Item3 Num, ,TestNo, Item1, Item1 Num, Item2, Item2 Num, Item3, Item3 Num");
				bw.newLine();

				// テスト
				for( int j = 0; j < tryNum; j++)
				{
					// The first argument 1 draws the "Completed" rewards and 0 draws the "Failed"
					// rewards, as the file header pairs them; both go on one row, separated by an
					// empty column.
					UserItems.Item[]   items = episode.getTreasureItems( 1, 0);
					str = ""+(j + 1);
					for( int k = 0; k < items.length; k++)
					{
						if( items[k] != null)
						{
							item = setting.getAmpedItem( items[k].kind, items[k].id);
							if( item != null)
							{
								str += ","+item.getName()+","+items[k].num;
								countItem( sumItem[k], items[k]);
							}
						}
						if( items[k] == null || item == null)
						{
							str += ",,";
						}
					}
					items = episode.getTreasureItems( 0, 0);
					str += ",,"+(j + 1);
					for( int k = 0; k < items.length; k++)
					{
						if( items[k] != null)
						{
							item = setting.getAmpedItem( items[k].kind, items[k].id);
							if( item != null)
							{
								str += ","+item.getName()+","+items[k].num;
								countItem( sumItem[3+k], items[k]);
							}
						}
						if( items[k] == null || item == null)
						{
							str += ",,";
						}
					}

					bw.write( str);
					bw.newLine();
				}

				// アイテム集計のテスト出力
				String[]    label = new String[6];
				for( int i = 0; i < 3; i++)
				{
					label[i] = "Completed : Item"+(i+1);
				}
				for( int i = 0; i < 3; i++)
				{
					label[3+i] = "Failed : Item"+(i+1);
				}
				outputSumItems( bw, sumItem, label, 3, 2);

				bw.close();
			}
			catch( Exception ex)
			{
				ex.printStackTrace();
				throw ex;
			}
			finally
			{
				if( bw != null)  bw.close();
			}
		}

		/**
		 * The gacha number comes from the text field; an entry that won't parse ends up in the
		 * printed stack trace, and no file is written.
		 */
		void  gachaTest()
		{
			try
			{
				String    str;
				int       no = -1;

				str = gachaNo.getText();
				if( str != null)
				{
					no = Integer.parseInt( str);
				}

				gacha( no);
			}
			catch( Exception ex)
			{
				ex.printStackTrace();
			}
		}

		void  gacha( int no) throws Exception
		{
			GameSetting      setting = GameSetting.getSetting();
			FluidSetting     fs      = FluidSetting.getSetting();
			BufferedWriter   bw      = null;

			// Out-of-range numbers, including the -1 default, do nothing and write no file.
			if( no >= 0 && no < fs.gacha.length)
			{
				GachaData      gachaData = fs.gacha[no].make( no);
				AmpedItem      aItem     = null;
				UserItems      dummyItems = new UserItems();
				ArrayList      sumItem   = new ArrayList();

				try
				{
					bw = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( "PTestRes/gacha-"+no+".csv")));

					// Title
					bw.write( "TestNo, Item, Item Num");
					bw.newLine();

					for( int j = 0; j < tryNum; j++)
					{
						// Each pull passes an empty UserItems and the current time as the seed.
						// The returned pair of indices then looks up the item that was drawn.
						int[]          idx   = gachaData.performGacha( dummyItems, System.currentTimeMillis());
						UserItems.Item uItem = gachaData.getItem( idx[0], idx[1]).clone();

						String     str = ""+(j + 1);
						if( uItem != null)
						{
							aItem = setting.getAmpedItem( uItem.kind, uItem.id);
							if( aItem != null)
							{
								str += ","+aItem.getName()+","+uItem.num;
								countItem( sumItem, uItem);
							}
						}

						bw.write( str);
						bw.newLine();

						synchronized( KWTManager.PAINT_LOCK)
						{
							progressBar.play( progressBar.getFrame(), Math.min( 10, (j + 1) / (float)tryNum * 10.0f), 7.0f, 1);
						}
					}

					// Wraps the single tally in one-element arrays so the shared table writer
					// prints one block with an empty label.
					outputSumItems( bw, new ArrayList[]{sumItem}, new String[]{""}, 1, 1);

					bw.close();
				}
				catch( Exception ex)
				{
					ex.printStackTrace();
					throw ex;
				}
				finally
				{
					if( bw != null)  bw.close();
				}
			}
		}
	}



	//-------------------------------------------------------------------------
	class SumItem
	{
		public UserItems.Item   item;
		/**
		 * Number of trials in which this exact kind, id and quantity appeared.
		 */
		public int              num;    // 登場回数
	}


	/**
	 *  アイテム登場回数を集計リストに加える。同じ item・種類・個数が
	 *  見つかった場合は、num をインクリメントする。見つからなければ
	 *  リストに書き加える。
	 * @param list
	 * @param item
	 */
	void  countItem( ArrayList list, UserItems.Item item)
	{
		// Linear search for an entry equal in kind, id and quantity. For example, the same item
		// drawn once as 1 piece and once as 5 pieces gives two separate entries. If the loop runs
		// to the end without a break, i equals size and a new entry is added with a count of 1.
		int    i;
		for( i = 0; i < list.size(); i++)
		{
			SumItem    sumItem = (SumItem)list.get(i);
			if( sumItem.item.kind == item.kind
				&& sumItem.item.id == item.id
				&& sumItem.item.num == item.num)
			{
				sumItem.num++;
				break;
			}
		}
		if( i == list.size())
		{
			SumItem    sumItem = new SumItem();
			sumItem.item = item;
			sumItem.num  = 1;
			list.add( sumItem);
		}
	}

	/**
	 *
	 * @param sumItem   テスト時のアイテムカウンター
	 * @param label     出力用ラベル
	 * @param row       アイテム行数（個別の報酬）
	 * @param col       アイテム列数（シナリオで言えば Completed, failed 等）
	 */
	void  outputSumItems( BufferedWriter bw, ArrayList[] sumItem, String[] label, int row, int col) throws Exception
	{
		// Sorts every tally by kind, then id, then quantity, and then writes one block per item
		// position, with the col scenarios side by side. Each cell group is eight columns wide
		// (five data columns and three empty ones) to line up with the test rows above.
		SumItemComparator     comp = new SumItemComparator();
		for( int i = 0; i < row * col; i++)
		{
			Collections.sort( sumItem[i], comp);
		}

		bw.newLine();
		bw.newLine();
		bw.write( "# Statistic");
		bw.newLine();

		GameSetting      setting = GameSetting.getSetting();
		for( int i = 0; i < row; i++)
		{
			for( int k = 0; k < col; k++)
			{
				// Tallies and labels are laid out as k * row + i; for example, the guardian layout
				// (row 3, col 2) pairs label 0 "Completed : Item1" with label 3 "Failed : Item1".
				bw.write( label[k*row+i]+",,,,,,,,");
			}
			bw.newLine();
			for( int k = 0; k < col; k++)
			{
				bw.write( "Kind,Id,Name,Num,AppearanceNum,,,,");
			}
			bw.newLine();
			// Emits row j of every column until no column has a j-th entry; shorter columns are
			// padded with empty cells.
			for( int j = 0;;j++)
			{
				SumItem        sItem;
				UserItems.Item uItem;
				AmpedItem      aItem;
				boolean        flag = false;
				String         str = "";

				for( int k = 0; k < col; k++)
				{
					if( j < sumItem[k*row+i].size())
					{
						sItem = (SumItem)sumItem[k*row+i].get(j);
						uItem = sItem.item;
						aItem = setting.getAmpedItem( uItem.kind, uItem.id);

						// Every tallied item had already resolved to a non-null AmpedItem when it
						// was counted, which getName here depends on.
						str += uItem.kind +","+uItem.id+","+aItem.getName()+","+uItem.num+","+sItem.num+",,,,";

						flag = true;
					}
					else
					{
						str += ",,,,,,,,";
					}
				}
				// The blank line separates this item position's block from the next one.
				if( !flag)
				{
					bw.newLine();
					break;
				}
				bw.write( str);
				bw.newLine();
			}
		}
	}

	/**
	 * Orders tallies in ascending order by kind, then id, then quantity; it returns 0 only for
	 * entries that countItem would treat as the same.
	 */
	class SumItemComparator implements Comparator
	{
		/**
		 * Compares its two arguments for order.  Returns a negative integer,
		 * zero, or a positive integer as the first argument is less than, equal
		 * to, or greater than the second.<p>
		 *
		 * @param o1 the first object to be compared.
		 * @param o2 the second object to be compared.
		 * @return a negative integer, zero, or a positive integer as the
		 * 	       first argument is less than, equal to, or greater than the
		 *	       second.
		 * @throws ClassCastException if the arguments' types prevent them from
		 * 	       being compared by this Comparator.
		 */
		public int compare( Object o1, Object o2)
		{
			UserItems.Item     item1 = ((SumItem)o1).item;
			UserItems.Item     item2 = ((SumItem)o2).item;

			if( item1.kind < item2.kind)        return -1;
			else if( item1.kind > item2.kind)   return 1;

			if( item1.id < item2.id)            return -1;
			else if( item1.id > item2.id)       return 1;

			if( item1.num < item2.num)          return -1;
			else if( item1.num > item2.num)     return 1;

			return 0;
		}
	}
}

/*
 * Gives stage scripts a single object for looking up and acting on the models of the bound Stage:
 * players by group and index, items and parts by name, and entries from the stage data. Most
 * methods find a model, then act by sending an event through stage.sendEvent or the server, or
 * hand off to the active rule after an instanceof check on stage.rule. Many methods return a
 * neutral value when stage is null, but others use stage or server directly, so both must be set
 * before those methods run. The inner ObjectManage class tracks numbered entries such as npc0,
 * npc1 and npc2. Its Management call then generates, respawns or removes their models according to
 * per-slot enable flags and timers. The camera methods keep the last eye and target in two shared
 * vectors, so relative moves start from the last absolute setting.
 */
package ga2.stage;

import ga2.data.AmpedStageData;
import ga2.data.ChallengeData;
import ga2.data.GuardianData;
import ga2.data.GuildBattleSetting;
import ga2.data.GuildData;
import ga2.data.ItemInfo;
import ga2.data.NPCInfo;
import ga2.data.SkillData;
import ga2.data.TournamentData;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.ai.RootInfo;
import ga2.stage.atk.BasicAttack;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.event.PlayerRingoutEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.event.StagePanelEvent;
import ga2.stage.task.GuardianTaskChain;
import ga2.stage.task.InvokedEpisodeTask;
import ga2.stage.task.TeamStreetfightTask;

import java.util.ArrayList;
import java.util.HashMap;

import raldelin.geom.Position;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.scp.FrameStopper;
import raldelin.scp.KFrame;
import raldelin.scp.RaldelinScript;

/**
 * The stage and server fields are package-private and are not assigned anywhere in this class, so
 * whatever creates the script has to fill them in before its methods run.
 */
public class StageScript extends RaldelinScript
{

	/**
	 * Bound stage, used by every lookup here; methods that return early on null treat a missing
	 * stage as "nothing to do".
	 */
	Stage stage;
	StageServer server;

	/**
	 * Identifies the challenge being played; while it is -1 the three challenge reporting methods
	 * return without sending anything.
	 */
	public int challengeid = -1;
	/**
	 * Set to true by challengeClear when a result is sent; nothing in this class sets it back to
	 * false.
	 */
	public boolean challengeClear = false;

	public boolean startScript(String arg)
	{
		return false;
	}
	public void stopScript(){}

	public void kill(){}
	public void kill(int time){}
	public boolean isAlive(){ return true;}
	public static final int NO_STAGE = -1;
	public static final int EARLY_STAGE = 0;
	public static final int MIDDLE_STAGE = 1;
	public static final int FINAL_STAGE = 2;

	/**
	 * Returns NO_STAGE when no stage is bound and EARLY_STAGE whenever one is, whatever the
	 * stage's progress.
	 */
	public int stageSituation()
	{
		if(stage==null)
			return NO_STAGE;

		return EARLY_STAGE;
	}

	public void setStagePhase(int phase)
	{
		if(stage==null)
			return;

		stage.setPhase(phase);
	}
	/**
	 * The limits object goes to the stage's route info as given, with no checking or conversion
	 * here.
	 */
	public void setRootArea(int areaNo,Object limits)
	{
		if(stage!=null)
			stage.rootInfo.setArea(areaNo,limits);
	}

	public void removeRootArea(int areaNo)
	{
		if(stage!=null)
			stage.rootInfo.removeArea(areaNo);
	}


	/**
	 * Returns the join created on the source area, or null with no stage; area(fromArea) is used
	 * without a null check, so fromArea must already exist in the route info.
	 */
	public RootInfo.AreaInfo.JoinInfo addAreaJoin(int fromArea,int toArea
							,Vector3D fromPoint,Vector3D toPoint
							,boolean moveJump)
	{
		if(stage==null)
			return null;

		return stage.rootInfo.area(fromArea).addJoin(toArea,fromPoint,toPoint,moveJump);
	}

	/**
	 * Passes -1 as the target to removeJoin, where the two-argument overload passes a concrete
	 * destination area.
	 */
	public void removeAreaJoin(int fromArea)
	{
		if(stage!=null)
		{
			stage.rootInfo.area(fromArea).removeJoin(-1);
		}
	}

	public void removeAreaJoin(int fromArea,int toArea)
	{
		if(stage!=null)
		{
			stage.rootInfo.area(fromArea).removeJoin(toArea);
		}
	}

	/**
	 * Resolves the named stage part and registers its model as an obstacle in the route info; an
	 * unknown part name or a missing stage is ignored.
	 */
	public void addObstacle(String pname)
	{
		if(stage!=null)
		{
			StagePartsModel m = stage.getStageParts(pname);
			if(m!=null)
			{
				stage.rootInfo.addObstacle(m);
			}
		}
	}

	public void addObstacle(Rect3D obstracle)
	{
		if(stage!=null)
			stage.rootInfo.addObstacle(obstracle);
	}

	/**
	 * Finds the named part, then asks the stage for the enemy at that part's position, and returns
	 * that enemy's ID; -1 comes back if the stage, the part or the enemy is missing.
	 */
	public int getEnemyID(String pname)
	{
		if(stage!=null)
		{
			StagePartsModel m = stage.getStageParts(pname);
			if(m!=null)
			{
				AmpedModel am = stage.getEnemy(m,m.pos);
				if(am!=null)
				{
					return am.getID();
				}
			}
		}

		return -1;
	}

	/**
	 * The start frame, end frame and speed values go to the stage as given.
	 */
	public void partsAnime(String pname,float sf,float ef,float sp,boolean loop)
	{
		if(stage!=null)
			stage.partsAnime(pname,sf,ef,sp,loop);
	}

	public void partsAnime(String pname,boolean loop)
	{
		if(stage!=null)
			stage.partsAnime(pname,loop);
	}

	/**
	 * Returns false with no stage instead of the stage's animation state.
	 */
	public boolean partsAnime(String pname)
	{
		if(stage!=null)
			return stage.partsAnime(pname);
		else
			return false;
	}

	public void partsScript(String pname,String scp,int argi,Object argv)
	{
		if(stage!=null)
			stage.partsScript(pname,scp,argi,argv);
	}

	public void partsScript(String pname,String scp,int argi)
	{
		if(stage!=null)
			stage.partsScript(pname,scp,argi);
	}

	public void partsScript(String pname,String scp,Object argv)
	{
		if(stage!=null)
			stage.partsScript(pname,scp,argv);
	}

	/**
	 * Delegates to the int overload with argi 0, which reaches the stage's three-argument
	 * partsScript.
	 */
	public void partsScript(String pname,String scp)
	{
		partsScript(pname,scp,0);
	}

	public boolean partsScript(String pname)
	{
		if(stage!=null)
			return stage.partsScript(pname);
		else
			return false;
	}

	public void partsVisible(String pname,boolean b)
	{
		if(stage!=null)
			stage.partsVisible(pname,b);
	}

	public void partsCollision(String pname,boolean b)
	{
		if(stage!=null)
			stage.partsCollision(pname,b);
	}

	public boolean partsCollision(String pname)
	{
		if(stage!=null)
			return stage.partsCollision(pname);
		else
			return false;
	}

	public boolean partsisDead(String pname)
	{
		if(stage!=null)
			return stage.partsisDead(pname);
		else
			return false;
	}

	public void setPartsTargetModelID(String pname,int targetModelID)
	{
		if(stage!=null)
			stage.setPartsTargetModelID(pname,targetModelID);
	}

	public void groupCollision(String pname,int group,boolean b)
	{
		if(stage!=null)
			stage.groupCollision(pname,group,b);
	}
	/**
	 * Counts through the stage; with no stage the count is 0 whichever flag is passed.
	 */
	public int getPlayerCount(boolean checkAlive)
	{
		if(stage==null)
			return 0;
		return stage.getPlayerCount(checkAlive);
	}

	public int getPlayerCount()
	{
		return getPlayerCount(false);
	}

	/**
	 * Scans every model and counts living PlayerModels in the group, including ones with a
	 * parentid, which getGroupPlayerCount skips; stage is used without a null check.
	 */
	public int getAliveGroupPlayerCount(int group)
	{
		int aliveCount = 0;
		for(int l=0;l<stage.getModelNum();l++)
		{
			AmpedModel m = stage.modelAt(l);
			if(m instanceof PlayerModel && m.getGroup()==group)
			{
				if(((PlayerModel)m).isDead()==false)
					aliveCount++;
			}
		}
		return aliveCount;
	}

	/**
	 * The index counts only PlayerModels that carry an entry, in model order. For models [npc
	 * without entry, p1, p2], pno 1 selects p2. The result is null past the end or when no stage
	 * is bound.
	 */
	public PlayerModel getPlayerModel(int pno)
	{
		PlayerModel pm = null;

		if(stage!=null)
		{
			int size = stage.getModelNum();
			int no = 0;
			for(int i=0;i<size;i++)
			{
				AmpedModel m = stage.modelAt(i);
				if((m instanceof PlayerModel) && ((PlayerModel)m).entry!=null)
				{
					if(no==pno)
					{
						pm = (PlayerModel)m;
						break;
					}
					no++;
				}
			}
		}
		return pm;
	}
	/**
	 * Falls back to 1.5 when getPlayerModel finds no player at pno.
	 */
	public float getWalkSpeed(int pno)
	{
		float sp = 1.5f;
		PlayerModel pm = getPlayerModel(pno);
		if(pm!=null)
			sp = pm.wspd;
		return sp;
	}

	/**
	 * Falls back to 2.0 when no player is found.
	 */
	public float getDashSpeed(int pno)
	{
		float sp = 2.0f;
		PlayerModel pm = getPlayerModel(pno);
		if(pm!=null)
			sp = pm.dspd;
		return sp;
	}
	/**
	 * Stored on the stage; the ringout overloads that take no script name resolve this name to a
	 * method ID on each player.
	 */
	public void setPlayerRingOutScript(String scp)
	{
		stage.ringoutscp = scp;
	}
	/**
	 * The group and index must name an existing player, because the result of getGroupPlayer is
	 * used without a null check.
	 */
	public String getPlayerName(int group,int pno)
	{
		return getGroupPlayer(group,pno).getName();
	}

	/**
	 * Returns the model's own pos object rather than a new vector, so changing the result changes
	 * the model's position field.
	 */
	public Vector3D getPlayerPosition(int group,int pno)
	{
		return getGroupPlayer(group,pno).pos;
	}

	/**
	 * Builds a new Position from the player's position and direction; like getPlayerName, it needs
	 * an existing player.
	 */
	public Position getNpcPosition(int group,int pno)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		return new Position(pm.pos,pm.dir);
	}

	/**
	 * Selects the player by the entry-based index of getPlayerModel, while setNpcPosition selects
	 * by group through getGroupPlayer.
	 */
	public void setPlayerPosition(int pno,Position posi)
	{
		setPosition(getPlayerModel(pno),posi);
	}
	public void setNpcPosition(int group,int pno,Position posi)
	{
		setPosition(getGroupPlayer(group,pno),posi);
	}
	/**
	 * Moves the player to its spawn entry, named PLAYER plus (group-1)*4+pno; group 2, pno 1 gives
	 * "PLAYER5". That entry must exist, since its loc and dir are read without a check.
	 */
	public void setPlayerPosition(int group,int pno)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm==null)
			return;

		// Group numbers are assumed to start at 1, with four spawn slots per group.
		AmpedStageData.Entry entry = getEntry("PLAYER"+((group-1)*4 + pno));
		setPosition(pm,new Position(entry.loc,entry.dir));
	}

	/**
	 * Dead players are left where they are. The move goes out as a PlayerActionEvent built with 24
	 * and 1 and carrying x, y, z and dir, so the stage applies it through its event path instead
	 * of this method writing pos.
	 */
	private void setPosition(PlayerModel pm,Position posi)
	{
		if(pm!=null)
		{
			if(pm.isDead())
				return;

			PlayerActionEvent pe
				= PlayerActionEvent.create1(pm,24,1);
			pe.x = posi.x; pe.y = posi.y; pe.z = posi.z; pe.dir = posi.dir;
			stage.sendEvent(pe);
		}
	}
	/**
	 * Sends event 75 only when the level actually changes and the player has no tech in progress
	 * (currenttech is null).
	 */
	public void setPlayerVoltagelv(int pno,int lv)
	{
		PlayerModel pm = getPlayerModel(pno);
		if(pm!=null&&pm.voltagelv!=lv&&pm.currenttech==null)
			stage.sendEvent(BasicAmpedEvent.create(pm.getID(),75,lv));
	}

	/**
	 * Sends code 34 with hp and code 35 with mp, the same codes every HP and MP setter here uses;
	 * dead players are skipped.
	 */
	public void setHPMP(int group,int pno,int hp,int mp)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null&&pm.isDead()==false)
		{
			stage.sendEvent(BasicAmpedEvent.create(pm.getID(),34,hp));
			stage.sendEvent(BasicAmpedEvent.create(pm.getID(),35,mp));
		}
	}

	/**
	 * Refills HP and MP separately, each only when it is below the given fraction of its maximum.
	 */
	public void recoveryFull(int group,int pno,float rate_remain)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null&&pm.isDead()==false)
		{
			// With MAXHP 1000 and rate_remain 0.5, HP 400 is raised to 1000 while HP 600 is left
			// alone; a rate of 1.0 refills anything not already full.
			if(pm.HP < pm.psd.MAXHP*rate_remain)
			{
				stage.sendEvent(BasicAmpedEvent.create(pm.getID(),34,pm.psd.MAXHP));
			}
			if(pm.MP < pm.psd.MAXMP*rate_remain)
			{
				stage.sendEvent(BasicAmpedEvent.create(pm.getID(),35,pm.psd.MAXMP));
			}
		}
	}

	/**
	 * Gives every living player in the group a self-dealt BasicAttack whose damage equals its
	 * current HP. The attack ignores defence and guard and may hit the player's own team and
	 * itself. stage is used without a null check.
	 */
	public void giveDeath(int group)
	{
		int size = stage.getModelNum();
		for(int i=0;i<size;i++)
		{
			AmpedModel m = stage.modelAt(i);
			if(m instanceof PlayerModel)
			{
				PlayerModel pm = (PlayerModel)m;
				if(m.isDead()==false && m.getGroup()==group)
				{
					// w is the model's local (0,0,-1) axis passed through its rotation; the hit
					// point is placed 0.05 units from pm.pos along -w.
					Vector3D w = pm.rot.transform(new Vector3D(0f,0f,-1f));
					BasicAttack ap = new BasicAttack(0.3f,100,0.01f);
					ap.damage = pm.HP;
					ap.groggydamage = 1.0f;
					ap.ignoredefence = true;
					ap.ignoreguard = true;
					ap.teamattack = true;
					ap.selfhit = true;
					ap.hitscp = "hit_nop";
					ap.hitefx = -1;
					ap.attr = 9;

					pm.giveDamage(ap,new Vector3D(w).scale(-0.05f).add(pm.pos),w,pm,false);
				}
			}
		}
	}

	/**
	 * Returns true whenever a living player is found, even if nothing is sent. Positive amounts
	 * are skipped when HP is already at MAXHP; otherwise the sum is capped at MAXHP. HP 900, MAXHP
	 * 1000, add 300 gives 1000. A negative add has no lower bound: HP 100 with add -200 sends
	 * -100.
	 */
	public boolean addHP(int group,int pno,int add)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null&&pm.isDead()==false)
		{
			if(pm.HP < pm.psd.MAXHP || add <= 0)
			{
				int hp = Math.min(pm.HP + add,pm.psd.MAXHP);
				BasicAmpedEvent e = BasicAmpedEvent.create(pm.getID(),34,hp);
				stage.sendEvent(e);
			}
			return true;
		}
		return false;
	}

	/**
	 * Same rules as addHP, applied to MP, MAXMP and code 35.
	 */
	public boolean addMP(int group,int pno,int add)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null&&pm.isDead()==false)
		{
			if(pm.MP < pm.psd.MAXMP || add <= 0)
			{
				int mp = Math.min(pm.MP + add,pm.psd.MAXMP);
				BasicAmpedEvent e = BasicAmpedEvent.create(pm.getID(),35,mp);
				stage.sendEvent(e);
			}
			return true;
		}
		return false;
	}

	public void setHP(int group,int pno,int hp)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null&&pm.isDead()==false)
		{
			stage.sendEvent(BasicAmpedEvent.create(pm.getID(),34,hp));
		}
	}

	/**
	 * Sets HP to hp only when current HP is below remain; with remain 500, HP 300 is replaced and
	 * HP 700 is not.
	 */
	public void setHP(int group,int pno,int remain,int hp)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null&&pm.isDead()==false)
		{
			if(pm.HP < remain)
				stage.sendEvent(BasicAmpedEvent.create(pm.getID(),34,hp));
		}
	}

	/**
	 * Returns 0 for a missing player, which callers cannot tell apart from a player at 0 HP.
	 */
	public int getHP(int group,int pno)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null)
			return pm.HP;

		return 0;
	}

	public int getMAXHP(int group,int pno)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null)
			return pm.getMAXHP();

		return 0;
	}

	/**
	 * Uses MAXMP as the threshold, so MP is sent only when the player is below its maximum, and
	 * the value is capped at MAXMP.
	 */
	public void setPlayerMP(int pno,int mp)
	{
		PlayerModel pm = getPlayerModel(pno);
		if(pm!=null)
		{
			int remain = pm.psd.MAXMP;
			setPlayerMP(pm,remain,mp);
		}
	}

	public void setPlayerMP(int pno,int max,int mp)
	{
		PlayerModel pm = getPlayerModel(pno);
		setPlayerMP(pm,max,mp);
	}

	/**
	 * Sends min(max, mp) only when MP is below max and no tech is running; with max 100 and mp 150
	 * the player gets 100.
	 */
	private void setPlayerMP(PlayerModel pm,int max,int mp)
	{
		if(pm!=null && pm.MP < max && pm.currenttech==null)
		{
			stage.sendEvent(BasicAmpedEvent.create(pm.getID(),35,Math.min(max,mp)));
		}
	}

	/**
	 * Subtracts ten times damage from HP with no lower bound; HP 500 with damage 20 is set to 300.
	 */
	public void giveDamage(int group,int pno,int damage)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null&&pm.isDead()==false)
		{
			BasicAmpedEvent e = BasicAmpedEvent.create(pm.getID(),34,pm.HP-damage*10);
			stage.sendEvent(e);
		}
	}

	/**
	 * Only dead players are revived. Under a GuardianRule the rule's continuePlayer does it;
	 * otherwise the player gets script event 55.
	 */
	public void revivePlayer(int group,int pno)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null&&pm.isDead()==true)
		{
			if(stage.rule instanceof GuardianRule)
			{
				GuardianRule rule = (GuardianRule)stage.rule;
				rule.continuePlayer(pm);
			}
			else
				stage.sendEvent(PlayerScriptEvent.create(pm,55));
		}
	}

	public void ringout(int group,int pno)
	{
		ringout(group,pno,-1);
	}

	/**
	 * An hp of -1 stands for the player's MAXHP. The script comes from stage.ringoutscp, which
	 * getKMethodID resolves on this player.
	 */
	public void ringout(int group,int pno,int hp)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null)
		{
			if(hp==-1)
				hp = pm.psd.MAXHP;
			int scpid = pm.getKMethodID(stage.ringoutscp);
			stage.sendEvent(PlayerRingoutEvent.create(pm,hp,scpid));
		}
	}

	/**
	 * Keeps the player's current HP and runs the named script instead of the stage's ring-out
	 * script.
	 */
	public void ringout(int group,int pno,String scp)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null)
		{
			int scpid = pm.getKMethodID(scp);
			stage.sendEvent(PlayerRingoutEvent.create(pm,pm.HP,scpid));
		}
	}

	/**
	 * Returns true when the player's position lies outside the ring; a missing player gives false.
	 */
	public boolean ringoutCheck(int group,int pno)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null)
		{
			return !stage.ringContains(pm.pos.x,pm.pos.y,pm.pos.z);
		}
		else
			return false;
	}

	public void setBattleOff(int group,int pno,boolean b)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null&&pm.isDead()==false)
		{
			pm.sendBattleOff(b);
		}
	}

	public void setVisible(int group,int pno,boolean b)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null)
		{
			pm.sendVisible(b);
		}
	}

	/**
	 * Only PlayerModels are affected; a name that resolves to an item is ignored.
	 */
	public void setVisible(String name,boolean b)
	{
		AmpedModel m = getObjModel(name);
		if(m!=null)
		{
			if(m instanceof PlayerModel)
			{
				PlayerModel pm = (PlayerModel)m;
				pm.sendVisible(b);
			}
		}
	}

	public void collisionMask(int group,int pno,int mask)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null)
		{
			pm.collisionMask(mask);
		}
	}

	public void setControllable(int group,int pno,boolean b)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null)
		{
			pm.sendControllable(b);
		}
	}

	public boolean runningScript(int group,int pno)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null&&pm.getRunningKFrame()!=null)
			return true;
		else
			return false;
	}

	/**
	 * Returns an empty string when nobody has attacked yet or the last attacker was not a player.
	 */
	public String getRecentAttackerName(int group,int pno)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null&&pm.recentAttacker!=null&&pm.recentAttacker instanceof PlayerModel)
		{
			return ((PlayerModel)pm.recentAttacker).getName();
		}

		return "";
	}

	/**
	 * A name with no model, or with a non-player model, counts as dead.
	 */
	public boolean isDeadPlayer(String name)
	{
		AmpedModel m = getObjModel(name);
		if(m!=null)
		{
			if(m instanceof PlayerModel)
			{
				PlayerModel pm = (PlayerModel)m;
				return pm.isDead();
			}
		}
		return true;
	}

	public boolean isDeadPlayer(int group, int pno)
	{
		PlayerModel pm = getGroupPlayer(group, pno);
		if(pm!=null){
			return pm.isDead();
		}
		return true;
	}
	/**
	 * Returns false when no such player exists.
	 */
	public boolean isVisiblePlayer(int group,int idx)
	{
		PlayerModel pm = getGroupPlayer(group,idx);
		if(pm!=null){
			return pm.visible;
		}
		return false;
	}
	public boolean isControllablePlayer(int group,int idx)
	{
		PlayerModel pm = getGroupPlayer(group,idx);
		if(pm!=null){
			return pm.controllable;
		}
		return false;
	}
	/**
	 * Counts the group's entries in the stage data, not the models generated from them.
	 */
	public int getGroupEntryCount(int group)
	{
		int count=0;
		if(stage!=null){
			ArrayList entryList = stage.getEntryList(group);
			count = entryList.size();
		}
		return count;
	}
	/**
	 * Generates the group's entries one by one with startAI false, which gives flags 4. The loop
	 * stops once the returned remainder reaches 0: three entries return 2, 1 and then 0. An empty
	 * list returns 0 at once and generates nothing.
	 */
	public void setGroupGenerateEntry(int group)
	{
		if(stage==null)
			return;

		for(int i=0;setGroupGenerateEntry(group,i,false) > 0;i++);
	}
	public int setGroupGenerateEntry(int group,int no)
	{
		return setGroupGenerateEntry(group,no,true);
	}
	public int setGroupGenerateEntry(int group,int no,boolean startAI)
	{
		 return setGroupGenerateEntry(group,no,startAI,false);
	}
	public int setGroupGenerateEntry(int group,int no,boolean startAI,boolean boss)
	{
		return setGroupGenerateEntry(group,no,getGenerateEntryFlags(startAI,boss,true));
	}
	/**
	 * Combines the three choices into bits: startAI 32, boss 16, visible 4; true, false, true
	 * gives 36.
	 */
	public int getGenerateEntryFlags(boolean startAI,boolean boss,boolean visible)
	{
		return (startAI ? 32 : 0) | (boss ? 16 : 0) | (visible ? 4 : 0);
	}
	/**
	 * Generates entry no when it exists. If bit 0x20 is set and the result is a player, that
	 * player's controller is started, and it must be an AiController. The return value is the
	 * number of entries after no: size 3, no 1 gives 1. An index past the end gives size-no, so
	 * size 3, no 5 gives -2.
	 */
	public int setGroupGenerateEntry(int group,int no,int flags)
	{
		if(stage==null)
			return -1;

		ArrayList entryList = stage.getEntryList(group);

		if(entryList.size()>no)
		{
			AmpedModel am = stage.generateEntry((AmpedStageData.Entry)entryList.get(no),flags);
			if((flags&0x20)!=0 && am instanceof PlayerModel)
				((AiController) ((PlayerModel)am).ctr).startController();
			no++;
		}
		return entryList.size()-no;
	}
	/**
	 * Looks at each entry of the group and affects only those whose model exists and is a player.
	 * kind -1 starts the AI controller, -2 restarts it, and any other value installs that
	 * controller kind. For -1 and -2 the controller must be an AiController.
	 */
	public void setGroupAI(int group,int kind)
	{
		if(stage==null)
			return;

		ArrayList entryList = stage.getEntryList(group);

		for(int no=0; no < entryList.size(); no++)
		{
			AmpedStageData.Entry e = (AmpedStageData.Entry)entryList.get(no);
			AmpedModel m = getObjModel(e);
			if(m instanceof PlayerModel)
			{
				PlayerModel pm = (PlayerModel)m;
				if(kind==-1)
					((AiController)pm.ctr).startController();
				else if(kind==-2)
					((AiController)pm.ctr).restartController();
				else
					AiController.setController(pm,kind);
			}
		}
	}

	public void startGroupAI(int group)
	{
		setGroupAI(group,-1);
	}

	public void restartGroupAI(int group)
	{
		setGroupAI(group,-2);
	}
	/**
	 * Acts only when the mega-force model exists and its controller is an AiController.
	 */
	public void startMegaForceAI(int no)
	{
		 if(stage==null)
			return;
		 PlayerModel pm = stage.getMegaForceModel(no);

		 if(pm!=null&&pm.ctr instanceof AiController)
		 {
			 ((AiController) pm.ctr).startController();
		 }
	}
	public void stopMegaForceAI(int no)
	{
		 if(stage==null)
			return;
		 PlayerModel pm = stage.getMegaForceModel(no);

		 if(pm!=null&&pm.ctr instanceof AiController)
		 {
			 ((AiController) pm.ctr).stopController();
		 }
	}

	/**
	 * Loops over as many indices as the stage data has player entries.
	 */
	public void startMegaForceAI()
	{
		 if(stage==null)
			return;

		 int size = stage.getStageData().players.size();
		 for(int i=0;i<size;i++)
		 {
			 startMegaForceAI(i);
		 }
	}

	public void stopMegaForceAI()
	{
		 if(stage==null)
			return;

		 int size = stage.getStageData().players.size();
		 for(int i=0;i<size;i++)
		 {
			 stopMegaForceAI(i);
		 }
	}

	/**
	 * Dead players and players without an AiController are left alone.
	 */
	public void stopPlayerAI(int group,int pno)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null&&pm.isDead()==false)
		{
			if(pm.ctr instanceof AiController)
			{
				((AiController) pm.ctr).stopController();
			}
		}
	}
	/**
	 * Stops the AI of every living player in the group; stage is used without a null check.
	 */
	public void stopGroupPlayerAI(int group)
	{
		for(int i=0;i<stage.getModelNum();i++)
		{
			 AmpedModel m = stage.modelAt(i);
			 if(m!=null&&m instanceof PlayerModel&&m.isDead()==false&&m.getGroup()==group)
			 {
				 if(((PlayerModel)m).ctr instanceof AiController)
				 {
					 ((AiController) ((PlayerModel)m).ctr).stopController();
				 }
			 }
		}
	}

	public int getCarryItemCount(int id)
	{
		return getCarryItemCount(id,true);
	}

	/**
	 * Counts ItemViewModel items whose ctx vehicle ID equals id. When playerCount is true it also
	 * counts players whose current vehicle has that ID.
	 */
	public int getCarryItemCount(int id,boolean playerCount)
	{
		if(stage==null)
			return 0;
		int count=0;
		for(int l=0;l<stage.getModelNum();l++)
		{
			AmpedModel m = stage.modelAt(l);
			if(m instanceof ItemViewModel)
			{
				if(((ItemModel)m).ctx != null)
					if(id==((ItemModel)m).ctx.vehicleid)
						count++;
			}
			if(playerCount && m instanceof PlayerModel)
			{
				if(((PlayerModel)m).vehicle!=null)
					if(id==((PlayerModel)m).vehicle.vehicleid)
						count++;
			}
		}
		return count;
	}
	/**
	 * Walks getPlayers until the first null slot and damages the carried item of each player whose
	 * vehicle's base type in GameSetting is not 3.
	 */
	public void damagePlayerCarryItem(int dam)
	{
		 if(stage==null)
			return;
		 AmpedModel am[] = stage.getPlayers();
		 for(int i=0;i<am.length&&am[i]!=null;i++)
		 {
			 PlayerModel pm = (PlayerModel)am[i];
			 if(pm.vehicle != null
				&& GameSetting.getSetting().getVehicle(pm.vehicle.vehicleid).basetype
					!= 3)
				 pm.damageCarryItem(dam);
		 }
	}
	/**
	 * Runs removeGeneratedNPC first, then removeChangeSpecial.
	 */
	public void processMoveLayer()
	{
		removeGeneratedNPC();
		removeChangeSpecial();
	}
	/**
	 * Sends code 71 to each living player with a parentid other than -1; the object managers below
	 * send the same code before dropping a model.
	 */
	public void removeGeneratedNPC()
	{
		if(stage==null)
			return;
		 AmpedModel am[] = stage.getPlayers();
		 for(int i=0;i<am.length&&am[i]!=null;i++)
		 {
			 PlayerModel pm = (PlayerModel)am[i];
			 if(pm.isDead())
				 continue;
			 if(pm.parentid != -1)
				 stage.sendEvent(BasicAmpedEvent.create(pm.getID(),71));
		 }
	}
	/**
	 * For each player with a nonzero special whose NPCInfo has autoreleasesp set, calls
	 * avoidAttack(200) and removes status modifiers of type 9. stage is used without a null check.
	 */
	public void removeChangeSpecial()
	{
		 AmpedModel am[] = stage.getPlayers();
		 for(int i=0;i<am.length&&am[i]!=null;i++)
		 {
			 PlayerModel pm = (PlayerModel)am[i];
			 if(pm!=null && pm.psd.special != 0)
			 {
				 NPCInfo np = GameSetting.getSetting().getNPCInfo(pm.psd.special);
				 if(np!=null && np.autoreleasesp)
				 {
					 pm.avoidAttack(200);
					 pm.removeStatusModifierType(9);
				 }
			 }
		 }
	}
	public int getAliveCount()
	{
		if(stage!=null)
			return stage.getAliveCount();

		return 0;
	}
	public int getAliveCount(int group)
	{
		if(stage!=null)
			return stage.getAliveCount(group);

		return 0;
	}
	/**
	 * The multi-group overloads add the single-group counts, so a group listed twice is counted
	 * twice.
	 */
	public int getAliveCount(int g1,int g2)
	{
	    return getAliveCount(g1) + getAliveCount(g2);
	}
	public int getAliveCount(int g1,int g2,int g3)
	{
	    return getAliveCount(g1,g2) + getAliveCount(g3);
	}
	public int getAliveCount(int g1,int g2,int g3,int g4)
	{
	    return getAliveCount(g1,g2,g3) + getAliveCount(g4);
	}
	public int getAliveCount(int g1,int g2,int g3,int g4,int g5)
	{
	    return getAliveCount(g1,g2,g3,g4) + getAliveCount(g5);
	}

	/**
	 * Returns a new zero vector when there is no stage or no item of that name; otherwise it
	 * returns the item's own position object.
	 */
	public Vector3D getItemPosition(String name)
	{
		Vector3D v = new Vector3D();
        if(stage==null)
			return v;

        AmpedModel m = getObjModel(name);
        if(m!=null&&m instanceof ItemModel)
        {
			v = ((ItemModel)m).pos;
		}
		return v;
	}

	/**
	 * Maps each group number, as a string, to an array holding the last stage time each entry was
	 * seen alive.
	 */
	private HashMap groupAliveTime = new HashMap();
	public int getDeadTime(int group_,int no)
	{
	    return getDeadTime(group_,no,30);
	}

	/**
	 * The array is sized on the first call for a group (30 by default), and later size values are
	 * ignored, so no must stay below that first size. Entries that never existed keep 0, which
	 * makes the result the full stage time.
	 */
	public int getDeadTime(int group_,int no,int size)
	{
	    if(stage==null)
			return 0;

	    String group = Integer.toString(group_);
	    int[] aliveTime = (int[])groupAliveTime.get(group);
	    if(aliveTime == null)
	    {
	        aliveTime = new int[size];
  	        groupAliveTime.put(group,aliveTime);
	    }

        ArrayList entryList = stage.getEntryList(group_);
        if(no<entryList.size())
        {
		AmpedStageData.Entry e = (AmpedStageData.Entry)entryList.get(no);
		// A living model refreshes its slot to the current time, so the result is 0. Otherwise the
		// result is the time since it was last seen alive: alive at 12000, asked at 15000, the
		// result is 3000.
		AmpedModel m = getObjModel(e);
		if(m != null && !m.isDead())
		    aliveTime[no] = stage.getTime();
	}
	return stage.getTime() - aliveTime[no];
    }

    /**
     * Returns false as soon as any entry of the group has a living model. Entries with no model
     * are ignored. An empty group, or no stage, gives true.
     */
    public boolean isDestructionGroup(int group)
    {
        if(stage!=null)
	{
		ArrayList entryList = stage.getEntryList(group);
		for(int i=0;i<entryList.size();i++)
		{
			AmpedStageData.Entry e = (AmpedStageData.Entry)entryList.get(i);
			AmpedModel m = getObjModel(e);
			if(m instanceof PlayerModel)
			{
				// A dead player counts as destroyed whether or not it still has a kframe; both
				// paths end without returning false.
				if(m.isDead() && m.kframe==null)
					continue;
				if(!m.isDead())
					return false;
			}
			else if(m!=null)
			{
				if(!m.isDead())
					return false;
				}
			}
		}
		return true;
	}

    /**
     * Each wider overload stops at the first group that still has a living model.
     */
    public boolean isDestructionGroup(int g1,int g2)
    {
        if(isDestructionGroup(g1)==false)
            return false;
        return isDestructionGroup(g2);
    }

    public boolean isDestructionGroup(int g1,int g2,int g3)
    {
        if(isDestructionGroup(g1,g2)==false)
            return false;
        return isDestructionGroup(g3);
    }

    public boolean isDestructionGroup(int g1,int g2,int g3,int g4)
    {
        if(isDestructionGroup(g1,g2,g3)==false)
            return false;
        return isDestructionGroup(g4);
    }

    public boolean isDestructionGroup(int g1,int g2,int g3,int g4,int g5)
    {
        if(isDestructionGroup(g1,g2,g3,g4)==false)
            return false;
        return isDestructionGroup(g5);
    }

    /**
     * stage is used without a null check; a missing name gives whatever the stage data returns for
     * it.
     */
    public AmpedStageData.Entry getEntry(String name)
    {
        return stage.getStageData().getEntry(name);
    }

    /**
     * Returns the no-th entry with that name, counting object entries first and then player
     * entries without restarting. With two "box" objects and one "box" player, no 2 returns the
     * player entry.
     */
    public AmpedStageData.Entry getEntry(String name,int no)
    {
        int count=0;
        for(int i=0;i<stage.getStageData().objs.size();i++)
        {
			AmpedStageData.Entry e = (AmpedStageData.Entry)stage.getStageData().objs.get(i);
			if(name.equals(e.name))
			{
				if(count==no)
					return e;
				count++;
			}
        }
        for(int i=0;i<stage.getStageData().players.size();i++)
        {
			AmpedStageData.Entry e = (AmpedStageData.Entry)stage.getStageData().players.get(i);
			if(name.equals(e.name))
			{
				if(count==no)
					return e;
				count++;
			}
        }
        return null;
    }

    /**
     * Linear scan for the first model whose stageEntry equals the given entry; null when none
     * matches.
     */
    private AmpedModel getObjModel(AmpedStageData.Entry entry)
    {
		if(entry==null)
			return null;
		AmpedModel am = null;
		int size = stage.getModelNum();
		for(int i=0;i<size;i++)
		{
			AmpedModel m = stage.modelAt(i);
			if(m.stageEntry != null && entry.equals(m.stageEntry))
			{
				am = m;
				break;
			}
		}
		return am;
    }

    private AmpedModel getObjModel(String name)
    {
        if(stage==null)
			return null;
		return stage.getModel(name);
    }

    public void updateEnemyGauge()
    {
        if(stage==null||!(stage.rule instanceof GuardianRule))
			return;

		GuardianRule rule = (GuardianRule)stage.rule;
		rule.updateEnemyGauge();
    }

    /**
     * Uses the four default panel names; the panel event is sent only under a GuardianRule.
     */
    public void setVisibleStageUI(boolean b)
    {
		setVisibleStageUI(b,new String[]{"enemygauge","playertabs","weapon","mark"});
    }

    /**
     * Puts a "t" or "f" flag in front of the names and sends them as panel event 38; b true with
     * {"weapon"} sends {"t","weapon"}. A null or empty array, no stage, or another rule sends
     * nothing.
     */
    public void setVisibleStageUI(boolean b,String[] s)
    {
        if(s==null)
			return;
		if(s.length==0)
			return;
		if(stage==null)
			return;
		if(stage.rule instanceof GuardianRule)
		{
			String[] ss = new String[s.length+1];
			ss[0] = b?"t":"f";
			System.arraycopy(s,0,ss,1,s.length);
			stage.sendEvent(StagePanelEvent.create_4(-1, 38,ss));
		}
    }

    public int NPCInfoID(String code,int ofs)
    {
		return NPCInfo.id(code,ofs);
	}

    /**
     * Works like setGroupGenerateEntry but calls generateEntry without flags and starts the AI
     * controller of any generated player. The remainder it returns follows the same rule.
     */
    public int setGGeneEntry(int group,int no)
    {
        if(stage==null)
			return -1;

		ArrayList entryList = stage.getEntryList(group);

		if(entryList.size()>no)
		{
			AmpedModel am = stage.generateEntry((AmpedStageData.Entry)entryList.get(no));
			if(am instanceof PlayerModel)
				((AiController) ((PlayerModel)am).ctr).startController();
			no++;
		}
		return entryList.size()-no;

	}

	public int pointMoveEnemyInfo(int count)
	{
		return stage.pointMoveEnemyInfo(count);
	}

	/**
	 * Steps one breakdown at a time from from toward to and applies each step's count to the enemy
	 * info. Going forward, from 1 to 3 adds the counts of 1 and 2. Going back, from 3 to 1
	 * subtracts the counts of 2 and then 1. The result is always to; point is only logged.
	 */
	public int breakdownMove(int from,int to)
	{
		if(from==to)
			return to;

		int point=0;

		if(from<to)
		{
			int count = to-from;
			for(int l=0;l<count;l++)
			{
				println ("進めるカウント("+from+"):"+getBreakdownCount(from));
				point = pointMoveEnemyInfo(getBreakdownCount(from));
				from++;
			}
		}
		else
		{
			int count = from-to;
			for(int l=0;l<count;l++)
			{
				// from is decremented before the lookup, so a backward step undoes the count that
				// the matching forward step added.
				from--;
				println ("進めるカウント("+from+"):-"+getBreakdownCount(from));
				point = pointMoveEnemyInfo(-getBreakdownCount(from));
			}
		}
		println ("setBreakdownPoint breakdown = "+from + ", point = "+point );
		return to;
	}

    /**
     * getNext() uses group 0, and the one-argument form passes -1 as the index.
     */
    public int[] getNext()
    {
		return getNext(0);
	}

	public int[] getNext(int group)
	{
	    if(stage==null)
			return null;

		return stage.getNext(group,-1);
	}

	public int[] getNext(int group,int idx)
	{
	    if(stage==null)
			return null;

		return stage.getNext(group,idx);
	}

	/**
	 * next holds the NPC ID at index 0 and the info value at index 1; getNpcID and getInfo assume
	 * at least two elements.
	 */
	public int getNpcID(int[] next)
	{
		return next[0];
	}

	public int getInfo(int[] next)
	{
		return next[1];
	}

	public void resetNext()
	{
		stage.resetNext();
	}

	/**
	 * Only under a GuardianRule; the secret enemy is marked as appeared only when generateEnemy
	 * returns a positive count.
	 */
	public void generateSecretEnemy(int group,int no,int enemyNum)
	{
        if(stage==null||!(stage.rule instanceof GuardianRule))
			return;

		GuardianRule r = (GuardianRule)stage.rule;
		if(generateEnemy(group,no,r.getEnemyInfo(enemyNum))>0)
			r.appearSecretEnemy(enemyNum);
	}

    /**
     * Under a DungeonRule the slot's own next data decides: null gives -1, and a negative third
     * element gives 0 without generating. Other rules use the group's next data fetched with index
     * -1.
     */
    public int generateEnemy(int group,int no)
    {
		if(stage==null)
			return -1;
		if(stage.rule instanceof DungeonRule)
		{
			int[] next = stage.getNext(group,no);
			if(next==null)
				return -1;
			if(next[2]>=0)
				return generateEnemy(group,no,next);
			else
				return 0;
		}
		else{
			return generateEnemy(group,no,getNext(group));
		}
    }

    public int generateEnemy(int group,int no,boolean layercol)
    {
		return generateEnemy(group,no,getNext(group),layercol);
	}

	/**
	 * Logs and returns -1 when npcinfo is null, before looking at the stage.
	 */
	public int generateEnemy(int group,int no,int[] npcinfo,int entry,int breakdown)
	{
	    if(npcinfo==null)
	    {
			println("generateEnemy npcinfo:null, group:"+group+", no:" + no);
			return -1;
		}
		if(stage==null)
			return -1;

		return stage.generateEnemy(group,no,npcinfo,entry,breakdown);
	}

    /**
     * Forwards with entry and breakdown both set to -1; the layercol argument is not passed on.
     */
    public int generateEnemy(int group,int no,int[] npcinfo,boolean layercol)
    {
		return generateEnemy(group,no,npcinfo,-1,-1);
	}

	public int generateEnemy(int group,int no,int[] npcinfo)
	{
	    return generateEnemy(group,no,npcinfo,true);
	}
	public PlayerModel generateEnemyModel(int group,int no,int[] npcinfo)
	{
	    return stage.generateEnemyModel(group,no,npcinfo);
	}

	/**
	 * Uses the next data for this specific index instead of the group-wide -1.
	 */
	public int setTargetGenerateEnemy(int group,int no)
	{
		return generateEnemy(group,no,getNext(group,no));
	}

	public int setRivalGenerateEntry(int group,int no,boolean startAI)
	{
		return setGroupGenerateEntry(group,no,startAI,true);
	}

	/**
	 * Always passes boss true. Flags come from getGenerateEntryFlags with visible false, so
	 * startAI true gives 48 and false gives 16.
	 */
	public int setBossGenerateEntry(int group,int no,boolean startAI)
	{
		int num = setBossGenerateEntry(group,no,startAI,true);
		return num;
	}

	public int setBossGenerateEntry(int group,int no,boolean startAI,boolean boss)
	{
		int num = setGroupGenerateEntry(group,no,getGenerateEntryFlags(startAI,boss,false));
		return num;
	}

    /**
     * Returns -1 without a GuardianRule. Otherwise it returns compose[breakdown] when the
     * episode's rule type is nonzero and not limitless, or when breakdown is below the length of
     * cpMaxCount; in all other cases it returns 0.
     */
    public int getBreakdownCount(int breakdown)
    {
        if(stage==null||!(stage.rule instanceof GuardianRule))
			return -1;

		GuardianRule r = (GuardianRule)stage.rule;

		if((r.ep.ruletype!=0 && !r.ep.isLimitlessEpisode()) || (r.ep.cpMaxCount.length>breakdown))
			return r.ep.compose[breakdown];
		else
			return 0;
    }

    /**
     * Same test as getBreakdownCount, but it reads cpMaxCount and falls back to 0 without a
     * GuardianRule.
     */
    public int getBreakdownMaxCount(int breakdown)
    {
        if(stage==null||!(stage.rule instanceof GuardianRule))
			return 0;

		GuardianRule r = (GuardianRule)stage.rule;

		if((r.ep.ruletype!=0 && !r.ep.isLimitlessEpisode()) || (r.ep.cpMaxCount.length>breakdown))
			return r.ep.cpMaxCount[breakdown];
		else
			return 0;
    }

	/**
	 * Reads the picked key count from a GuardianRule; stage is used without a null check.
	 */
	public int getKeyCount()
	{
		if(stage.rule instanceof GuardianRule)
		{
			GuardianRule rule = (GuardianRule)stage.rule;
			return rule.pickedKey();
		}
		return 0;
	}
	/**
	 * Returns the GuardianRule's mode, or -1 under any other rule.
	 */
	public int getStageRuleMode()
	{
		int result = -1;
		if(stage.rule instanceof GuardianRule)
			result = ((GuardianRule)stage.rule).mode;
		return result;
	}

	/**
	 * Despite the name, this overload passes count to the rule's pickedKey(int) and returns
	 * nothing.
	 */
	public void getKeyCount(int count)
	{
		if(stage.rule instanceof GuardianRule)
		{
			GuardianRule rule = (GuardianRule)stage.rule;
			rule.pickedKey(count);
		}
	}
	/**
	 * Only MassBusterRule and DungeonTimeAttackRule stages react; panel event 34 carries 1 to show
	 * and 0 to hide.
	 */
	public void visiblePlayTime(boolean b)
	{
		if(stage.rule instanceof MassBusterRule||stage.rule instanceof DungeonTimeAttackRule)
		{
			stage.sendEvent(StagePanelEvent.create_2(-1, 34
											,b?1:0));
		}
	}

	/**
	 * Sends the current play time with Boolean.FALSE, while setLastPlayTime sends the rule's
	 * getPlayTime with Boolean.TRUE on the same panel code 33.
	 */
	public void updatePlayTime()
	{
		if(stage.rule instanceof MassBusterRule||stage.rule instanceof DungeonTimeAttackRule)
		{
			stage.sendEvent(StagePanelEvent.create_4(-1, 33
											,new Object[]{ new Integer(((GuardianRule)stage.rule).getNowPlayTime()), Boolean.FALSE}));
		}
	}

	/**
	 * Integer division by 1000 under a MassBusterRule, so 65400 gives 65; every other rule gives
	 * 0.
	 */
	public int getPlayTime()
	{
		if(stage.rule instanceof MassBusterRule)
			return ((MassBusterRule)stage.rule).getNowPlayTime()/1000;
		else
			return 0;
	}

	public void setLastPlayTime()
	{
		if(stage.rule instanceof MassBusterRule||stage.rule instanceof DungeonTimeAttackRule)
		{
			stage.sendEvent(StagePanelEvent.create_4(-1, 33
											,new Object[]{ new Integer(((GuardianRule)stage.rule).getPlayTime()), Boolean.TRUE}));
		}
	}

	public int getAddTime()
	{
		if(stage.rule instanceof MassBusterRule)
		{
			MassBusterRule rule = (MassBusterRule)stage.rule;
			return rule.getAddTime();
		}
		else
		{
			return 0;
		}
	}

	public void updataStartTime()
	{
		if(stage.rule instanceof GuardianRule)
		{
			((GuardianRule)stage.rule).updataStartTime();
		}
	}
	/**
	 * Returns -1 with no stage or without a GuardianRule.
	 */
	public int getAchievementRate()
	{
		if(stage==null)
			return -1;
		if(stage.rule instanceof GuardianRule)
		{
			GuardianRule r = (GuardianRule) stage.rule;
			return r.getAchievementRate();
		}
		return -1;
	}

	public int getLayerIndexAt()
	{
		return stage.getLayerIndexAt();
	}

	/**
	 * Changes the layer through event code 8 addressed to -1 instead of setting it on the stage
	 * directly.
	 */
	public void setLayerIndexAt(int index)
	{
		stage.sendEvent(BasicAmpedEvent.create(-1,8,index));
	}

	public int getTime()
	{
		return stage.getTime();
	}

	public int getTimeLimit()
	{
		return stage.getTimeLimit();
	}

	/**
	 * The argument is multiplied by 1000 before it is stored, so 90 becomes 90000.
	 */
	public void setTimeLimit(int limit)
	{
		stage.setTimeLimit(limit*1000);
	}

	public void showSpellPowerGauge(boolean b)
	{
		stage.sendEvent(StagePanelEvent.create_4(-1, 13
										,b));
	}


	public int getCountDown()
	{
		return getCountDown(0);
	}

	public int getCountDown(int addtime)
	{
		return stage.getCountDown(addtime);
	}

	/**
	 * Scales the challenge's timelimit by 1000; an unknown challenge ID gives 0.
	 */
	public int getTimeLimitChallenge(int id)
	{
		ChallengeData c = GameSetting.getSetting().getChallenge(id);
		if(c==null)
			return 0;
		return c.timelimit*1000;
	}

	/**
	 * Negative times are clamped to 0 before panel event 18 is sent.
	 */
	public void setTimeLimitChallenge(int time)
	{
		if(time < 0)
			time = 0;
		stage.sendEvent(StagePanelEvent.create_2(-1,18,time));
	}

	/**
	 * Reads the room level only when the stage's data source is a guild stage; otherwise it
	 * returns 0.
	 */
	public int getGuildRoomLevel()
	{
		if(stage.datasource instanceof GuildData.Stage)
		{
			GuildData.Stage st = (GuildData.Stage)stage.datasource;
			return st.roomlevel;
		}
		return 0;
	}

	/**
	 * The server's current task must be a TeamStreetfightTask; the cast is not checked.
	 */
	public TournamentData getTournamentData()
	{
		if(stage == null)
			return null;
		return ((TeamStreetfightTask)stage.server.getTask()).data;
	}

	public TournamentData.Stage getTournamentStageData()
	{
		if(stage == null)
			return null;
		return ((TeamStreetfightTask)stage.server.getTask()).stageData;
	}

    public void areaStart()
    {
		if(stage.rule instanceof ArcadeRule)
		{
			((ArcadeRule)stage.rule).areaStart();
		}
	}

	public void areaClear()
	{
		if(stage.rule instanceof ArcadeRule)
		{
			((ArcadeRule)stage.rule).areaClear();
		}
	}

	/**
	 * The arcade task-chain rule is tested first, then GuardianRule, then DeathmatchRule, which
	 * gets result 1; any other rule is ignored.
	 */
	public void stageClear()
	{
		if(stage.rule instanceof ArcadeScene.ArcadeTaskChain.ArcadeRule)
		{
			((ArcadeScene.ArcadeTaskChain.ArcadeRule)stage.rule).episodeClear();
		}
		else if(stage.rule instanceof GuardianRule)
		{
			GuardianRule rule = (GuardianRule)stage.rule;
			rule.episodeClear();
		}
		else if(stage.rule instanceof DeathmatchRule)
		{
			DeathmatchRule rule = (DeathmatchRule)stage.rule;
			rule.stageClear(1);
		}
	}

	public void stageClear(int result)
	{
		if(stage.rule instanceof DeathmatchRule)
		{
			DeathmatchRule rule = (DeathmatchRule)stage.rule;
			rule.stageClear(result);
		}
	}


	public void stageGameOver()
	{
		if(stage.rule instanceof GuardianRule)
		{
			GuardianRule rule = (GuardianRule)stage.rule;
			rule.episodeGameOver();
		}
	}
	public void stageTimeOver()
	{
		if(stage.rule instanceof GuardianRule)
		{
			((GuardianRule)stage.rule).stageTimeOver();
		}
	}

	public void setGameResult(int result)
	{
		if(stage.rule instanceof DeathmatchRule)
		{
			DeathmatchRule rule = (DeathmatchRule)stage.rule;
			rule.setGameResult(result);
		}
	}

    public void moveStage(Object sd)
    {
		moveStage(sd,true);
	}

	/**
	 * Exceptions from moveStage are printed and swallowed, so the calling script continues.
	 */
	public void moveStage(Object sd,boolean recovery)
	{
		try{
			stage.server.getTask().moveStage(sd,recovery);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
    public void challengeClear(int bonus)
    {	challengeClear(bonus,0,1f);}

    public void challengeClear(int bonus,int time)
    {	challengeClear(bonus,time,1f);}

    /**
     * Does nothing while challengeid is -1. lifepoint is player 0's HP divided by 10, times
     * hp_rate, truncated: HP 850 with rate 0.5 gives 42. Player 0 from getPlayerModel must exist.
     */
    public void challengeClear(int bonus,int time,float hp_rate)
    {
 		if(challengeid==-1)
 			return;
 		challengeClear = true;
    	ChallengeRecord cr = new ChallengeRecord();
    	cr.challengeid = challengeid;
    	cr.lifepoint = (int)(getPlayerModel(0).HP/10.0 * hp_rate);
    	cr.timepoint = time;
    	cr.techbonus = bonus;
     	stage.sendEvent(StagePanelEvent.create_4(-1, 15
				   ,cr));
    }

    /**
     * Sends only the challenge ID, as panel event 16, through the stage.
     */
    public void challengeGameover()
    {
 		if(challengeid==-1)
 			return;

    	ChallengeRecord cr = new ChallengeRecord();
    	cr.challengeid = challengeid;
		stage.sendEvent(StagePanelEvent.create_4(-1, 16
				   ,cr));
    }

    /**
     * Unlike the clear and game-over reports, this one goes out through server.sendEventToAll with
     * panel code 19.
     */
    public void challengeTimeup()
    {
 		if(challengeid==-1)
 			return;
    	ChallengeRecord cr = new ChallengeRecord();
    	cr.challengeid = challengeid;
    	server.sendEventToAll(StagePanelEvent.create_4(-1, 19,cr));
    }
	/**
	 * Sends a clone of the volume under code 9; clearEventVolume sends -1 and removeEventVolume
	 * sends the index under the same code.
	 */
	public void addEventVolume(EventVolume ev_)
	{
		EventVolume ev = ev_.clone();
		stage.sendEvent(BasicAmpedEvent.create(-1,9,ev));
	}

	public void clearEventVolume()
	{
		stage.sendEvent(BasicAmpedEvent.create(-1,9,-1));
	}

	public void removeEventVolume(int no)
	{
		stage.sendEvent(BasicAmpedEvent.create(-1,9,no));
	}

	/**
	 * The null literal makes Java pick the (String, String) overload, the most specific one, so
	 * the entry is generated by stage.generateEntry and not through addItem.
	 */
	public AmpedModel setGenerateEntry(String name)
	{
		return setGenerateEntry(name,null);
	}

	/**
	 * A non-null data string overwrites the entry's data field, and that change stays for every
	 * later generation of the same entry.
	 */
	public AmpedModel setGenerateEntry(String name,String data)
	{
	    if(stage==null)
			return null;
		AmpedStageData.Entry e = getEntry(name);
		if(e==null)
			return null;
		if(data!=null)
			e.data = data;
        return stage.generateEntry(e);
    }

    /**
     * Only under a CoreRule. Each entry with this name gets its option paired with the rule's item
     * set itemidx+i and is generated as an item. The loop stops when no further entry exists or
     * after the fourth entry (i is 3).
     */
    public void setTreasuerBox(String name,int itemidx)
    {
		if(stage!=null && stage.rule instanceof CoreRule)
		{
			for(int i=0;;i++)
			{
				AmpedStageData.Entry e = getEntry(name,i);
				if(e==null)
					break;

				Object[] o = new Object[2];
				o[0] = e.option;
				ItemInfo[] ii = stage.rule.getSetItem(itemidx+i);
				o[1] = ii;

				AmpedModel m = setGenerateEntry(e,o);
				m.setStageEntry(e);
				if(i > 2)
					break;
			}
		}
	}
	/**
	 * Scratch velocity vector that every call of setGenerateEntry(Entry, Object) overwrites before
	 * passing its components to addItem.
	 */
	private Vector3D sv = new Vector3D();
    public AmpedModel setGenerateEntry(String name,Object option)
    {
		return setGenerateEntry(getEntry(name),option);
	}
	public AmpedModel setGenerateEntry(String name,int no,Object option)
    {
		return setGenerateEntry(getEntry(name,no),option);
	}

	/**
	 * Returns null when option or the entry is null, so the managers' calls must pass a non-null
	 * option to get an item.
	 */
	public AmpedModel setGenerateEntry(AmpedStageData.Entry e,Object option)
	{
		if(stage==null)
			return null;

		if(option==null)
			return null;
		if(e==null)
			return null;

		// Entries with entryEmotion 2 get a starting velocity; all others get a cleared vector.
		switch(e.entryEmotion)
		{
		case 2:
			// sv is first set by getVec from e.dir. The option string then scales it by the number
			// after "z=" and sets y from the number after "y=". "z=2.5;y=1.0;" scales by 2.5 and
			// sets y to 1.0. Both keys must be followed by ';' or substring throws.
			sv.getVec(0,e.dir);
			String op = e.option;
			if(op!=null&&!op.equals(""))
			{
				int o1 = op.indexOf("z=");
				int o2 = op.indexOf(";",o1+2);
				String sfloat = op.substring(o1+2,o2);
				sv.scale(Float.parseFloat(sfloat));

				o1 = op.indexOf("y=");
				o2 = op.indexOf(";",o1+2);
				sfloat = op.substring(o1+2,o2);
				sv.y = Float.parseFloat(sfloat);
			}
			break;
		default:
			sv.clear();
		}

		// The direction is converted from degrees to radians by multiplying with pi/180. The item
		// action is 0 for entryEmotion 0 and 3 otherwise.
		return stage.addItem(e.loc.x,e.loc.y,e.loc.z,e.dir*0.017453292f
					,e.data,option,e.entryEmotion==0?0:3
					,sv.x,sv.y,sv.z);
	}

	public ObjectManage createManage()
	{
		return new ObjectManage();
	}
	public ObjectManage createManage(String name)
	{
		return new ObjectManage(name);
	}
	public ObjectManage createManage(String classname,String name)
	{
		return new ObjectManage(classname,name);
	}
	/**
	 * Holds one manager per object kind. A manager exists only when the stage data has an entry
	 * named with its prefix followed by 0. Calls on a kind without a manager fall back to false, 0
	 * or no action.
	 */
	public class ObjectManage
	{
		private NpcManage npc;
		private BoxManage item_box;
		private BoxManage item;
		private MarkerManage marker;
		private TrapManage trap_jump;
		private TrapManage trap_warp;
		private TrapManage trap_needle;

		/**
		 * The target-material manager uses the entry prefix "target_material" by default.
		 */
		public ObjectManage()
		{
			this("target_material");
		}
		public ObjectManage(String name)
		{
			if(objectCount("npc")>0)
				npc = new NpcManage();
			int count = objectCount("item_box");
			// The item-box manager is created only when the rule supplies an item set for the last
			// box index, count-1.
			if(count>0 && getSetItem(count-1)!=null)
				item_box = new BoxManage("item_box");
			if(objectCount(name)>0)
				item = new ObjManage(name);
			if(objectCount("marker")>0)
				marker = new MarkerManage();
			if(objectCount("trap_jump")>0)
				trap_jump = new TrapManage("trap_jump");
			if(objectCount("trap_warp")>0)
				trap_warp = new TrapManage("trap_warp");
			if(objectCount("trap_needle")>0)
				trap_needle = new TrapManage("trap_needle");
		}
		/**
		 * Builds only an NPC manager, over entries named name0, name1 and so on; other class names
		 * leave every manager null.
		 */
		public ObjectManage(String classname,String name)
		{
			if(classname.equals("npc") && objectCount(name)>0)
			{
				npc = new NpcManage(name);
			}
		}

		public int countNpcInfo()
		{
			return npc!=null?npc.info.length:0;
		}
		public int countNpc()
		{
			return npc!=null?npc.enableCount():0;
		}
		public boolean enableNpc(int no)
		{
			if(npc!=null)
				return npc.enable(no);
			return false;
		}

		/**
		 * Calls enable with interval 0. For any valid index, whichever the flag, a model that
		 * already exists is removed with code 71 and dropped, and Management generates a new one
		 * later if the slot is enabled.
		 */
		public void enableNpc(int no,boolean flag)
		{
			if(npc!=null)
			{
				if(npc.enable(no,flag,0) && npc.info[no].am!=null)
				{
					stage.sendEvent(BasicAmpedEvent.create(npc.info[no].am.getID(),71));
					npc.info[no].am = null;
				}
			}
		}

		public void visibleNpc(int no,boolean enable)
		{
			if(npc!=null)
			{
				npc.visible(no,enable);
			}
		}

		public void ringoutNpc(int no,boolean enable)
		{
			if(npc!=null)
			{
				npc.ringoutCheck(no,enable);
			}
		}

		/**
		 * A player counts as standing when its HP is above 0 and its state is 1; items and empty
		 * slots give false.
		 */
		public boolean isStanding(int no)
		{
			if(npc!=null&&npc.info[no].am instanceof PlayerModel)
			{
				PlayerModel pm = (PlayerModel)npc.info[no].am;
				if(pm.HP<=0||pm.state!=1)
					return false;
				return true;
			}
			else
				return false;
		}

		/**
		 * Checks HP > 0 for both players and items; an empty slot gives false.
		 */
		public boolean isAliveNpc(int no)
		{
			if(npc!=null)
			{
				if(npc.info[no].am instanceof PlayerModel)
				{
					PlayerModel pm = (PlayerModel)npc.info[no].am;
					if(pm.HP<=0)
						return false;
					return true;
				}
				else if(npc.info[no].am instanceof ItemModel)
				{
					ItemModel im = (ItemModel)npc.info[no].am;
					if(im.HP<=0)
						return false;
					return true;
				}
			}
			return false;
		}

		/**
		 * Compares the method name of the model's running KFrame with method; false when nothing
		 * is running.
		 */
		public boolean isMethodNpc(int no, String method)
		{
			if(npc!=null)
			{
				AmpedModel am = npc.info[no].am;
				if(am!=null && am.kframe!=null && am.kframe.getKMethod()!=null)
				{
					return am.kframe.getKMethod().name.equals(method);
				}
			}
			return false;
		}

		public void startScriptNpc(int no, String scp)
		{
			if(npc!=null)
			{
				npc.startScript(no,scp);
			}
		}
		public void actionNpc(int no,int action_no)
		{
			if(npc!=null)
			{
				npc.action(no,action_no);
			}
		}

		public void emotionNpc(int no,int emotion_no)
		{
			if(npc!=null)
			{
				npc.emotion(no,emotion_no);
			}
		}
		public void scriptNpc(int no,int script_no)
		{
			if(npc!=null)
			{
				npc.script(no,script_no);
			}
		}

		public boolean scriptNpc(int no)
		{
			if(npc!=null)
			{
				return npc.script(no);
			}
			return false;
		}

		/**
		 * Returns the slot's model directly; the NPC manager must exist and no must be in range.
		 */
		public AmpedModel npc(int no)
		{
			return npc.info[no].am;
		}


		public void kindItemBox(int kind_)
		{
			if(item_box!=null)
			{
				item_box.setKind(kind_);
			}
		}
		public int countItemBox()
		{
			return item_box!=null?item_box.enableCount():0;
		}
		public boolean enableItemBox(int no)
		{
			if(item_box!=null)
				return item_box.enable(no);
			return false;
		}
		public void enableItemBox(int no,boolean flag)
		{
			if(item_box!=null)
				item_box.enable(no,flag);
		}

		public void enableItemBox(int no,boolean flag,int intervalTime_)
		{
			if(item_box!=null)
				item_box.enable(no,flag,intervalTime_);
		}

		public void enableItemBox(int no,boolean flag,int intervalTime_,int hp)
		{
			if(item_box!=null)
				item_box.enable(no,flag,intervalTime_,hp);
		}

		public void ringoutItemBox(int no,boolean enable)
		{
			if(item_box!=null)
			{
				item_box.ringoutCheck(no,enable);
			}
		}


		/**
		 * With kind 0 the manager keeps at most one item alive and works through the slots in
		 * turn; any other kind fills every enabled slot.
		 */
		public void kindTargetMaterial(int kind_)
		{
			if(item!=null)
			{
				item.setKind(kind_);
			}
		}


		public int countInfoTargetMaterial()
		{
			return item!=null?item.info.length:0;
		}

		public int countTargetMaterial()
		{
			return item!=null?item.enableCount():0;
		}

		public int groupCountTargetMaterial(String group)
		{
			return item!=null?item.groupCountTargetMaterial(group):0;
		}

		public boolean isAttackedTargetMaterial(int no)
		{
			if(item==null)
				return false;
			return item.isAttacked(no);
		}
		public boolean isDamagedTargetMaterial(int no)
		{
			if(item==null)
				return false;
			return item.isDamaged(no);
		}
		public void setHPTargetMaterial(int no,int hp)
		{
			if(item==null)
				return;
			item.setHp(no,hp);
		}

		public boolean enableTargetMaterial(int no)
		{
			if(item!=null)
				return item.enable(no);
			return false;
		}
		public void enableTargetMaterial(int no,boolean flag)
		{
			if(item!=null)
				item.enable(no,flag);
		}
		public void enableTargetMaterial(int no,boolean flag,int intervalTime_)
		{
			if(item!=null)
				item.enable(no,flag,intervalTime_);
		}
		public void enableTargetMaterial(int no,boolean flag,int intervalTime_,int hp)
		{
			if(item!=null)
				item.enable(no,flag,intervalTime_,hp);
		}
		public void enableTargetMaterial(int no,boolean flag,int intervalTime_,int hp,boolean checkAlive)
		{
			if(item!=null)
				item.enable(no,flag,intervalTime_,hp,checkAlive);
		}
		public void visibleTargetMaterial(int no,boolean enable)
		{
			if(item!=null)
			{
				item.visible(no,enable);
			}
		}
		public void ringoutTargetMaterial(int no,boolean enable)
		{
			if(item!=null)
			{
				item.ringoutCheck(no,enable);
			}
		}
		/**
		 * Both indices wrap by the entry count, so with 5 entries no 7 reads entry 2. Returns 1
		 * when there is no target-material manager.
		 */
		public float getLengthTargetMaterial(int no,int tno)
		{
			if(item!=null)
			{
				AmpedStageData.Entry e = getEntry(item.manage_name + (no % item.info.length));
				AmpedStageData.Entry te = getEntry(item.manage_name + (tno % item.info.length));
				return e.loc.length(te.loc);
			}
			else
				return 1f;
		}
		public void scriptTargetMaterial(int no, String script)
		{
			if(item!=null)
			{
				item.script(no,script);
			}
		}

		public boolean scriptTargetMaterial(int no)
		{
			if(item!=null)
			{
				return item.script(no);
			}
			return false;
		}

		public void kindMarker(int kind_)
		{
			if(marker!=null)
			{
				marker.setKind(kind_);
			}
		}

		public int countMarker()
		{
			return marker!=null?marker.enableCount():0;
		}

		public void enableMarker(int no,boolean flag)
		{
			if(marker!=null)
				marker.enable(no,flag);
		}
		public void enableMarker(int no,boolean flag,int intervalTime_)
		{
			if(marker!=null)
				marker.enable(no,flag,intervalTime_);
		}

		public void visibleMarker(int no,boolean flag)
		{
			if(marker!=null)
				marker.visible(no,flag);
		}
		public void setOptionMarker(int no,Object o)
		{
			if(marker!=null)
				marker.setOption(no,o);
		}

		/**
		 * The two-argument trap enables use an interval of 1 instead of BaseManage's default of
		 * 10000.
		 */
		public void enableTrapJump(int no,boolean flag)
		{
			if(trap_jump!=null)
				trap_jump.enable(no,flag,1);
		}
		public void enableTrapJump(int no,boolean flag,int intervalTime_)
		{
			if(trap_jump!=null)
				trap_jump.enable(no,flag,intervalTime_);
		}

		public int countTrapWarpInfo()
		{
			return trap_warp!=null?trap_warp.info.length:0;
		}
		public int countTrapWarp()
		{
			return trap_warp!=null?trap_warp.enableCount():0;
		}
		public void enableTrapWarp(int no,boolean flag)
		{
			if(trap_warp!=null)
				trap_warp.enable(no,flag,1);
		}
		public void enableTrapWarp(int no,boolean flag,int intervalTime_)
		{
			if(trap_warp!=null)
				trap_warp.enable(no,flag,intervalTime_);
		}
		public void enableTrapNeedle(int no,boolean flag)
		{
			if(trap_needle!=null)
				trap_needle.enable(no,flag,1);
		}
		public void enableTrapNeedle(int no,boolean flag,int intervalTime_)
		{
			if(trap_needle!=null)
				trap_needle.enable(no,flag,intervalTime_);
		}
		/**
		 * Must be called repeatedly to spawn, respawn and remove models. It runs the NPC,
		 * item-box, marker and trap managers, then target material last.
		 */
		public void Management()
		{
			if(npc!=null)
			{
				npc.Management();
			}
			if(item_box!=null)
			{
				item_box.Management();
			}
			if(marker!=null)
			{
				marker.Management();
			}
			if(trap_jump!=null)
			{
				trap_jump.Management();
			}
			if(trap_warp!=null)
			{
				trap_warp.Management();
			}
			if(trap_needle!=null)
			{
				trap_needle.Management();
			}
			if(item!=null)
			{
				item.Management();
			}
		}
		/**
		 * Counts entries named name_0, name_1, ... in one pass over the object entries, so they
		 * must appear in that order. The order npc0, npc1, npc2 counts 3; the order npc1, npc0
		 * counts only 1.
		 */
		private int objectCount(String name_)
		{
			int count=0;
			for(int i=0;i<stage.getStageData().objs.size();i++)
			{
				AmpedStageData.Entry e = (AmpedStageData.Entry)stage.getStageData().objs.get(i);
				// The expected suffix advances only on a match, so a gap in the numbering ends the
				// count.
				if((name_+count).equals(e.name))
					count++;
			}
			return count;
		}
		private class NpcManage extends BaseManage
		{
			public NpcManage()
			{
				super("npc");
			}
			public NpcManage(String name)
			{
				super(name);
			}

			/**
			 * Under a guardian episode of kind 7, a slot whose entry is in group MEGAFORCE is
			 * generated as the episode's guard NPC. Its HP is then overridden by the server's
			 * stored value when that value is not negative.
			 */
			public void Management()
			{
				GuardianData.Episode ep = null;
				if(stage!=null && stage.rule instanceof GuardianRule)
					ep = ((GuardianRule)stage.rule).ep;
				// ep stays null unless the rule is a GuardianRule, which keeps guardep false for
				// every other rule.
				boolean guardep = ep!=null && ep.kind==7;

				for(int no=0;no<info.length;no++)
				{
					ManageInfo i = (ManageInfo)info[no];
					if(i.enable)
					{
						// isInterval is true whenever the slot still holds a model, so a model is
						// generated only into an empty slot whose respawn time has passed.
						if(!i.isInterval())
						{
							if(guardep)
							{
								AmpedStageData.Entry e = getEntry(manage_name + no);
								// The entry manage_name+no must exist, because e.group is read
								// without a check.
								if(e.group.equals("MEGAFORCE"))
								{
									String guardnpc = NPCInfo.npcIDName(ep.guardnpc,true);
									i.am = setGenerateEntry(manage_name + no,guardnpc);
									if(i.am instanceof PlayerModel && server.getGurdNpcInfo(no) >= 0)
									{
										PlayerModel pm = (PlayerModel)i.am;
										pm.HP = server.getGurdNpcInfo(no);
									}
								}
								else
								{
									i.am = setGenerateEntry(manage_name + no);
								}
								i.am.ringoutCheck(i.ringoutCheck);
							}
							else
							{
								i.am = setGenerateEntry(manage_name + no);
								i.am.ringoutCheck(i.ringoutCheck);
							}
						}
						// While a slot is enabled, its removal timer keeps moving forward so that
						// disabling starts the count from that moment.
						i.remove_controltime = getTime();
					}
					else
					{
						// A disabled slot keeps its model until the model has been invisible for
						// more than 1000 time units in a row; then code 71 removes it.
						if(i.am!=null)
						{
							if(!i.am.isVisible())
							{
								if(getTime()-i.remove_controltime > 1000)
								{
									stage.sendEvent(BasicAmpedEvent.create(i.am.getID(),71));
									i.am = null;
								}
							}
							else
								i.remove_controltime = getTime();
						}
					}
				}
			}
			/**
			 * A player gets action event 33 with 39, and an item runs the named script with argi 0
			 * and no argv.
			 */
			public void startScript(int no, String scp)
			{
				if(info[no].am instanceof PlayerModel)
				{
					PlayerModel pm = (PlayerModel)info[no].am;
					PlayerActionEvent e = PlayerActionEvent.create1(pm,33,39);
					pm.processPlayerActionEvent(e);
				}
				if(info[no].am instanceof ItemModel)
				{
					ItemModel im = (ItemModel)info[no].am;
					itemScript(im,scp,0,null);
				}
			}

			/**
			 * The event goes straight to processPlayerActionEvent rather than through sendEvent,
			 * as emotion and script do.
			 */
			public void action(int no,int action_no)
			{
				if(info[no].am instanceof PlayerModel)
				{
					PlayerModel pm = (PlayerModel)info[no].am;
					PlayerActionEvent e = PlayerActionEvent.create1(pm,33,action_no);
					pm.processPlayerActionEvent(e);
				}
			}

			public void emotion(int no,int emotion_no)
			{
				if(info[no].am instanceof PlayerModel)
				{
					PlayerModel pm = (PlayerModel)info[no].am;
					pm.sendEvent(PlayerEmotionEvent.create(pm,emotion_no));
				}
			}

			public void script(int no,int script_no)
			{
				if(info[no].am instanceof PlayerModel)
				{
					PlayerModel pm = (PlayerModel)info[no].am;
					pm.sendEvent(PlayerScriptEvent.create(pm,script_no,0,null));
				}

			}

			public boolean script(int no)
			{
				if(info[no].am instanceof PlayerModel)
				{
					PlayerModel pm = (PlayerModel)info[no].am;
					return pm.isRunningKFrame();
				}
				if(info[no].am instanceof ItemModel)
				{
					ItemModel im = (ItemModel)info[no].am;
					return im.isRunningKFrame();
				}
				return false;
			}
		}

		private ItemInfo[] getSetItem(int box_no)
		{
			if(stage==null||stage.rule==null)
				return null;
			return stage.rule.getSetItem(box_no);
		}

		/**
		 * Same scheduling as BoxManage, but it generates the entry without attaching an item set.
		 */
		private class ObjManage extends BoxManage
		{
			public ObjManage(String name_)
			{
				super(name_);
			}

			public ItemModel createBox(int no)
			{
				return (ItemModel)setGenerateEntry(manage_name + no);
			}
		}

		private class BoxManage extends BaseManage
		{
			public BoxManage(String name_)
			{
				super(name_);
			}
			/**
			 * Casts to ItemModel, so the slot's model must be an item.
			 */
			public boolean isAttacked(int no)
			{
				if(info[no].am!=null)
					return ((ItemModel)info[no].am).isAttacked();
				return false;
			}

			public boolean isDamaged(int no)
			{
				if(info[no].am!=null)
					return ((ItemModel)info[no].am).isDamaged();
				return false;
			}

			public ItemModel createBox(int no)
			{
				return (ItemModel)setGenerateEntry(manage_name + no,getSetItem(no));
			}

			/**
			 * Re-applies the stored HP with code 69 and {1, HP} when it is above -1; the default
			 * -1 leaves the model's own HP.
			 */
			public void setHp(int no)
			{
				if(no<0||no>=info.length)
					return;
				if(info[no].am!=null)
				{
					if(info[no].HP>-1)
						stage.sendEvent(BasicAmpedEvent.create(info[no].am.getID()
													,69,new int[]{1,info[no].HP}));
				}
			}

			/**
			 * The HP is stored even when no model exists yet, so Management applies it through
			 * setHp(no) as soon as the box is created.
			 */
			public void setHp(int no,int hp)
			{
				if(no<0||no>=info.length)
					return;

				info[no].HP = hp;

				if(info[no].am!=null)
				{
					if(info[no].HP>-1)
						stage.sendEvent(BasicAmpedEvent.create(info[no].am.getID()
													,69,new int[]{1,info[no].HP}));
				}
			}

			public void script(int no, String scp)
			{
				if(info[no].am instanceof ItemModel)
				{
					ItemModel im = (ItemModel)info[no].am;
					itemScript(im,scp,0,null);
				}
			}

			public boolean script(int no)
			{
				if(info[no].am instanceof ItemModel)
				{
					ItemModel im = (ItemModel)info[no].am;
					return im.isRunningKFrame();
				}
				return false;
			}

			/**
			 * Counts enabled slots with a living model first. With kind 0, any such slot ends the
			 * pass, so only one box is out at a time and the search starts at next. Other kinds
			 * start at slot 0 and fill every slot.
			 */
			public void Management()
			{
				int set=0;
				for(int no=0;no<info.length;no++)
				{
					ManageInfo i = (ManageInfo)info[no];
					if(i.enable)
					{
						if(i.isSet())
							set++;
					}
				}
				int no;
				if(kind==0)
				{
					if(set>0)
						return;
					no = next;
				}
				else
					no = 0;

				// A disabled slot has its model reference dropped without a removal event.
				for(;no<info.length;no++)
				{
					ManageInfo i = (ManageInfo)info[no];
					if(!i.enable)
					{
						if(i.am!=null)
							i.am = null;
					}
					else if(i.isInterval())
					{
						// In kind 0 a slot that is still waiting moves the search to the following
						// index, wrapping to 0. It restarts that slot's timer at now plus its own
						// interval and ends the pass.
						if(kind==0)
						{
							no = no+1>=info.length?0:no+1;
							info[no].setTime = getTime() + info[no].intervalTime;
							return;
						}
					}
					else
					{
						// Once a box is created, its stored HP and ring-out setting are applied.
						i.am = createBox(no);
						if(i.am instanceof ItemModel)
						{
							setHp(no);
							i.am.ringoutCheck(i.ringoutCheck);
							if(kind==0)
							{
								// Advances next to the following enabled slot, wrapping around.
								// The search always ends because slot no, which was just filled,
								// is enabled.
								do{
									next++;
									if(next>=info.length)
										next = 0;
								}while(!info[next].enable);
								return;
							}
						}
						else
						{
							System.out.println("ここ来ちゃ駄目よ");
							i.am = null;
						}
					}
				}
			}
		}
		/**
		 * Same one-at-a-time or fill-all scheduling as BoxManage, without HP. Its slot records
		 * count a model as dead when it is no longer alive, not by isDead.
		 */
		private class MarkerManage extends BaseManage
		{
			public MarkerManage()
			{
				super();
				manage_name = "marker";
				int count = objectCount(manage_name);
				info = new ManageInfo[count];
				for(int i=0;i<count;i++)
				{
					// Each slot gets an anonymous ManageInfo whose isDead is !am.isAlive(), which
					// changes what isInterval treats as a death.
					info[i] = new ManageInfo()
					{
						protected boolean isDead()
						{
							return !am.isAlive();
						}
					};
				}

			}

			public void Management()
			{
				int set=0;
				for(int no=0;no<info.length;no++)
				{
					ManageInfo i = (ManageInfo)info[no];
					if(i.enable)
					{
						if(i.isSet())
							set++;
					}
				}
				int no;
				if(kind==0)
				{
					if(set>0)
						return;
					no = next;
				}
				else
					no = 0;
				for(;no<info.length;no++)
				{
					ManageInfo i = (ManageInfo)info[no];
					if(!i.enable)
					{
						if(i.am!=null)
							i.am = null;
					}
					else if(i.isInterval())
					{
						if(kind==0)
						{
							no = no+1>=info.length?0:no+1;
							info[no].setTime = getTime() + info[no].intervalTime;
							return;
						}
					}
					else
					{
						i.am = (ItemModel)setGenerateEntry(manage_name + no);
						if(i.am instanceof ItemModel)
						{
							i.am.ringoutCheck(i.ringoutCheck);
							if(kind==0)
							{
								do{
									next++;
									if(next>=info.length)
										next = 0;
								}while(!info[next].enable);
								return;
							}
						}
						else
						{
							System.out.println("ここ来ちゃ駄目よ");
							i.am = null;
						}
					}
				}
			}
		}
		/**
		 * Keeps one model for each enabled slot, creating it whenever the slot is empty and not
		 * waiting. Disabling runs the entry's "disable" item script and drops the reference.
		 */
		private class TrapManage extends BaseManage
		{
			public TrapManage(String name_)
			{
				super(name_);
			}
			public void Management()
			{
				for(int no=0;no<info.length;no++)
				{
					ManageInfo i = (ManageInfo)info[no];
					if(i.enable)
					{
						if(i.am==null&&!i.isInterval())
							i.am = (ItemModel)setGenerateEntry(manage_name + no);
					}
					else
					{
						if(i.am!=null)
						{
							itemScript(manage_name + no,"disable");
							i.am = null;
						}
					}
				}
			}
		}
		/**
		 * Shared slot bookkeeping: manage_name is the entry prefix, info has one slot per counted
		 * entry, and kind and next drive the one-at-a-time mode.
		 */
		private abstract class BaseManage
		{
			protected String manage_name;
			protected ManageInfo[] info;

			protected int kind,next;

			public BaseManage()
			{
			}
			/**
			 * The slot count is fixed here by objectCount, so entries added to the stage data
			 * later are not managed.
			 */
			public BaseManage(String name)
			{
				manage_name = name;
				int count = objectCount(manage_name);
				info = new ManageInfo[count];
				for(int i=0;i<count;i++)
				{
					info[i] = new ManageInfo();
				}
			}
			public abstract void Management();

			public void setKind(int kind_)
			{
				kind = kind_;
			}

			/**
			 * Applies enable first, then stores hp and checkAlive; out-of-range indices change
			 * nothing.
			 */
			public void enable(int no,boolean flag,int intervalTime_, int hp, boolean checkAlive)
			{
				if(no<0||no>=info.length)
					return;
				enable(no,flag,intervalTime_);
				info[no].HP = hp;
				info[no].checkAlive = checkAlive;
			}
			public void enable(int no,boolean flag,int intervalTime_,int hp)
			{
				if(no<0||no>=info.length)
					return;
				enable(no,flag,intervalTime_);
				info[no].HP = hp;
			}
			/**
			 * Restarts the slot's timer at the current time. The interval changes only when
			 * enabling, and the result is false only for an out-of-range index.
			 */
			public boolean enable(int no,boolean flag,int intervalTime_)
			{
				if(no<0||no>=info.length)
					return false;
				info[no].enable = flag;
				info[no].setTime = getTime();
				if(flag)
				{
					setIntervalTime(no,intervalTime_);
				}
				return true;
			}
			/**
			 * Does nothing when the flag is unchanged; otherwise it records the flag and applies
			 * it to the current model.
			 */
			public void visible(int no,boolean enable)
			{
				if(no<0||no>=info.length||info[no].visible==enable)
					return;
				info[no].visible = enable;
				if(info[no].am!=null)
				{
					info[no].am.setVisible(enable);
				}
			}
			public void setOption(int no,Object o)
			{
				if(no<0||no>=info.length)
					return;
				if(info[no].am!=null&&info[no].am instanceof ItemModel)
					((ItemModel)info[no].am).option = o;
			}
			public void ringoutCheck(int no,boolean enable)
			{
				if(no<0||no>=info.length)
					return;
				info[no].ringoutCheck = enable;
				if(info[no].am!=null)
				{
					info[no].am.ringoutCheck(enable);
				}
			}
			public void setHp(int no)
			{
			}
			public void setHp(int no,int hp)
			{
			}
			/**
			 * Enables or disables with the default interval of 10000.
			 */
			public void enable(int no,boolean enable)
			{
				enable(no,enable,10000);
			}
			public void setIntervalTime(int no, int time)
			{
				if(no<0||no>=info.length)
					return;
				info[no].intervalTime = time;
			}
			/**
			 * No bounds check, unlike the other slot methods; an index out of range throws.
			 */
			public boolean enable(int no)
			{
				return info[no].enable;
			}
			public int enableCount()
			{
				int count=0;
				for(int i=0;i<info.length;i++)
				{
					if(info[i].enable)
						count++;
				}
				return count;
			}
			/**
			 * Every enabled slot must hold a model with a stage entry, since both are dereferenced
			 * without checks.
			 */
			public int groupCountTargetMaterial(String group)
			{
				int count=0;
				for(int i=0;i<info.length;i++)
				{
					if(info[i].enable)
						if(info[i].am.stageEntry.group.equals(group))
							count++;
				}
				return count;
			}
		}
		/**
		 * Per-slot state. HP -1 means no override, and checkAlive makes isInterval ignore isDead
		 * and rely on isAlive alone.
		 */
		private class ManageInfo
		{
			public boolean enable;
			public boolean ringoutCheck =true;
			public boolean visible = true;
			public int setTime;
			public AmpedModel am;
			public int intervalTime;
			public int remove_controltime;
			public int HP = -1;
			public boolean checkAlive;

			public boolean isSet()
			{
				if(am==null)
					return false;
				if(am.isDead())
					return false;
				return true;
			}

			protected boolean isDead()
			{
				return am.isDead();
			}

			protected boolean isAlive()
			{
				return am.isAlive();
			}

			/**
			 * Returns true while a model is present, and also handles its death. If the model is
			 * dead and checkAlive is false, or it is not alive, the model is dropped and respawn
			 * is scheduled at now plus intervalTime. With no interval the slot is disabled
			 * instead.
			 */
			public boolean isInterval()
			{
				if(am!=null)
				{
					if((isDead() && !checkAlive)||!isAlive())
					{
						if(intervalTime>0)
						{
							// Interval 3000 with a death seen at 10000 sets setTime to 13000: a
							// check at 12000 still waits, and at 13000 the slot may be refilled.
							setTime = getTime() + intervalTime;
							am = null;
						}
						else
							enable = false;
					}
					return true;
				}
				else
				{
					// Without a model, the slot waits until the stage time reaches setTime.
					if(setTime > getTime())
						return true;
					else
						return false;
				}
			}
		}
	}

	public void itemScript(ItemModel am,String scp,int argi,Object argv)
	{
		if(stage==null)
			return;

		stage.itemScript(am,scp,argi,argv);
	}
	public void itemScript(String name,String scp,int argi,Object argv)
	{
		if(stage==null)
			return;

		stage.itemScript(name,scp,argi,argv);
	}

	public void itemScript(String name,String scp)
	{
		itemScript(name,scp,0,null);
	}

	public void setItemAI(String name,int aitype,Object arg)
	{
		AmpedModel m = getObjModel(name);
		if(m instanceof ItemModel)
		{
			((ItemModel)m).setItemAI(aitype,arg);
		}
	}

	public void setLoopItemAI(String name,boolean loop)
	{
		AmpedModel m = getObjModel(name);
		if(m instanceof ItemModel)
		{
			((ItemModel)m).itemai.setLoop(loop);
		}
	}

	/**
	 * A missing, dead or non-item model counts as finished.
	 */
	public boolean isEndItemAI(String name)
	{
		AmpedModel m = getObjModel(name);
		if(m==null||m.isDead())
			return true;

		if(m instanceof ItemModel)
		{
			return ((ItemModel)m).itemai.isEnd();
		}
		return true;
	}

	/**
	 * Note the order: this method takes itemAction before option, while stage.addItem takes option
	 * before itemAction.
	 */
	public ItemModel addItem(float x,float y,float z,float dir,String scm,int itemAction,Object option,float vx,float vy,float vz)
	{
		if(stage==null)
			return null;
		return stage.addItem(x,y,z,dir,scm,option,itemAction,vx,vy,vz);
	}

	public ItemModel addItem(float x,float y,float z,float dir,String scm,int itemAction,float vx,float vy,float vz)
	{
		if(stage==null)
			return null;
		return stage.addItem(x,y,z,dir,scm,null,itemAction,vx,vy,vz);
	}

	public ItemModel addItem(Position p,String scm,int itemAction,Vector3D v)
	{
		return addItem(p.x,p.y,p.z,p.dir,scm,itemAction,v.x,v.y,v.z);
	}

	public ItemModel addItem(Vector3D p,String scm,int itemAction,Vector3D v)
	{
		return addItem(p.x,p.y,p.z,0,scm,itemAction,v.x,v.y,v.z);
	}

	public ItemModel addItem(Position p,String scm,int itemAction)
	{
		return addItem(p.x,p.y,p.z,p.dir,scm,itemAction,0,0,0);
	}

	public ItemModel addItem(Vector3D p,String scm,int itemAction)
	{
		return addItem(p.x,p.y,p.z,0,scm,itemAction,0,0,0);
	}

	public ItemModel addItem(Position p,String scm)
	{
		return addItem(p.x,p.y,p.z,p.dir,scm,0,0,0,0);
	}

	/**
	 * Passes the option string with item action 0 and zero velocity.
	 */
	public ItemModel addItem(Position p,String scm,String option)
	{
		if(stage==null)
			return null;
		return stage.addItem(p.x,p.y,p.z,p.dir,scm,option,0,0,0,0);
	}

	public ItemModel addItem(Vector3D p,String scm)
	{
		return addItem(p.x,p.y,p.z,0,scm,0,0,0,0);
	}

	public ItemModel addCarryItem(int cid,Position p,int itemaction,Object option,float vx,float vy,float vz,boolean countdown)
	{
		if(stage==null)
			return null;

		return stage.addCarryItem(cid,p.x,p.y,p.z,p.dir,itemaction,option,vx,vy,vz,countdown);
	}

	/**
	 * Only items are removed, with code 66; players of that name are left alone.
	 */
	public void killItem(String name)
	{
		if(stage==null)
			return;

		AmpedModel item = getObjModel(name);
		if(item instanceof ItemModel)
		{
			stage.sendEvent(BasicAmpedEvent.create(item.getID(),66));
		}
	}
	/**
	 * In tournament training mode NPC control is switched off first. It uses server.getStage() for
	 * that check and the stage field for the flag.
	 */
	public void autoReadyFight(boolean b)
	{
		if(server.getStage().isTournamentTrainingMode())
		{
			server.getStage().setControllableNPC(false);
		}
		stage.autoreadyfight = b;
	}

    public void showReady()
	{
		server.sendEventToAll(StagePanelEvent.create_3(-1,1));
 	}
	public void showFight()
	{
		server.sendEventToAll(StagePanelEvent.create_3(-1,2));
 	}

	public void showWarning()
	{
		server.sendEventToAll(StagePanelEvent.create_2(-1,12,0));
	}

	/**
	 * Switches control for players and for NPCs together; setControllableNPC changes NPCs alone.
	 */
	public void setControllable(boolean b)
	{
		server.getStage().setControllable(b);
		server.getStage().setControllableNPC(b);
	}
	public void setControllableNPC(boolean b)
	{
		server.getStage().setControllableNPC(b);
	}

	public void checkSingleConnectOut(boolean b)
	{
		server.getStage().singlecheckconout = b;
	}

	public void setEnabledController(boolean b)
	{
		setEnabledController(0,b);
	}

	/**
	 * Changes control for every player and NPC through setControllable, then enables or disables
	 * the controller of the single player at pno.
	 */
	public void setEnabledController(int pno,boolean b)
	{
		setControllable(b);
		PlayerModel pm = getPlayerModel(pno);
		if(pm!=null&&pm.ctr!=null)
			pm.ctr.setEnabled(b);
	}
	/**
	 * Only an EventRule carries the retry flag; no stage, no rule or another rule gives false.
	 */
	public boolean retryChallenge()
	{
		if(stage==null)
			return false;
		if(stage.rule==null)
			return false;
		if(stage.rule instanceof StageConnector.EventScene.EventRule)
			return ((StageConnector.EventScene.EventRule)stage.rule).retryChallenge;
		else
			return false;
	}
	public boolean isHitTech(int[] tech)
	{
		if(stage!=null && stage.rule instanceof StageConnector.EventScene.EventRule)
		{
			StageConnector.EventScene.EventRule rule = (StageConnector.EventScene.EventRule)stage.rule;
			return rule.isHitTech(tech);
		}
		return false;
	}

	public int getHitCount(boolean valid)
	{
		if(stage!=null && stage.rule instanceof StageConnector.EventScene.EventRule)
		{
			StageConnector.EventScene.EventRule rule = (StageConnector.EventScene.EventRule)stage.rule;
			return rule.getHitCount(valid);
		}
		return 0;
	}

	public void clearHitCount()
	{
		if(stage!=null && stage.rule instanceof StageConnector.EventScene.EventRule)
		{
			StageConnector.EventScene.EventRule rule = (StageConnector.EventScene.EventRule)stage.rule;
			rule.clearHitCount();
		}
	}

	public void clearHitTechCount()
	{
		if(stage!=null && stage.rule instanceof StageConnector.EventScene.EventRule)
		{
			StageConnector.EventScene.EventRule rule = (StageConnector.EventScene.EventRule)stage.rule;
			rule.clearHitTechCount();
		}
	}
	/**
	 * Collects, across all skills, the position of each non-null tech inside its skill's tec
	 * array, so positions repeat. Skills with {x,null,y} and {z} give {0,2,0}. The array grows by
	 * one element per hit, and the result is null when nothing is found.
	 */
	public int[] getPlayerTech_Accs(int group, int idx)
	{
		PlayerModel pm = getGroupPlayer(group,idx);
		if(pm==null)
			return null;

		int[] list = new int[0];
		int count=0;

		for(int i=0;i<pm.psd.skills.size();i++)
		{
			SkillData sd = (SkillData)pm.psd.skills.get(i);
			if(sd.tec==null)
				continue;
			for(int l=0;l<sd.tec.length;l++)
			{
				if(sd.tec[l]==null)
					continue;

				int[] old = list;
				list = new int[old.length+1];
				System.arraycopy(old,0,list,0,count);
				list[count++] = l;
			}
		}
		return count==0?null:list;
	}

	/**
	 * id 9 tests the current action against the double-jump and last-jump actions and needs the
	 * player's action to be a PlayerActionBattle. Every other id needs a tech in progress and
	 * matches its button, states and requires values.
	 */
	public boolean isPlayerAction(int group,int idx,int id)
	{
		PlayerModel pm = getGroupPlayer(group,idx);
		if(pm==null)
			return false;
		switch(id)
		{
		case 9:
			{
				PlayerActionBattle pa = (PlayerActionBattle)pm.getPlayerAction();
				PlayerAction.Action a = pa.getAction();
				if(a == pa.doublejumpaction || a == pa.lastjumpaction)
					return true;
			}
			break;
		}
		// An id 9 that did not match, and every id while no tech is running, ends here with false.
		if(pm.currenttech==null)
			return false;
		StagePlayerData.Tech tech = pm.currenttech;
		switch(id)
		{
		case 0:
			if(tech.data.button==1)
				return true;
			break;
		case 1:
			if(tech.data.button==2)
				return true;
			break;
		case 2:
			if(tech.data.states==8&&tech.data.button==1)
				return true;
			break;
		case 3:
			if(tech.data.states==8&&tech.data.button==2)
				return true;
			break;
		case 4:
			if(tech.data.states==272&&tech.data.button==1)
				return true;
			break;
		case 5:
			if(tech.data.states==272&&tech.data.button==2)
				return true;
			break;
		case 6:
			if(tech.data.button==10)
				return true;
			break;
		// id 7 matches button 5 when requires is zero or has bit 0x2000 or 0x4000 set; id 8 needs
		// button 5 with bit 0x8000.
		case 7:
			if(tech.data.button==5)
				if(tech.data.requires==0 || (tech.data.requires&0x2000)!=0 || (tech.data.requires&0x4000)!=0)
					return true;
			break;
		case 8:
			if(tech.data.button==5&&(tech.data.requires&0x8000)!=0)
				return true;
			break;
		}
		return false;
	}

	public void rideAccsVehicle(PlayerModel pm)
	{
		if(pm!=null)
		{
			pm.rideAccsVehicle();
		}
	}

	/**
	 * Arguments to stage.setCamera. cameraSet and cameraMoveTo set them from absolute vectors,
	 * cameraMove calls add(v) on both and cameraLook only on the target. Eye (0,5,10) with target
	 * (0,0,0), moved by (1,0,0), gives eye (1,5,10) and target (1,0,0).
	 */
	private Vector3D ceye = new Vector3D();
	private Vector3D cto = new Vector3D();

	public void cameraSet(Vector3D eye,Vector3D to){
		// Every camera method sends event 97 with a sub-code first (0 to 6), followed by that
		// sub-code's vectors and durations.
		stage.sendEvent(BasicAmpedEvent.create(-1 ,97,new Object[]{new Integer(0),eye,to}));
		stage.setCamera(ceye.set(eye),cto.set(to));
	}

	public void cameraMove(Vector3D v,int dt)
	{
		stage.sendEvent(BasicAmpedEvent.create(-1 ,97,new Object[]{new Integer(1),v,new Integer(dt)}));
		stage.setCamera(ceye.add(v),cto.add(v));
	}

	public void cameraLook(Vector3D v,int dt)
	{
		stage.sendEvent(BasicAmpedEvent.create(-1 ,97,new Object[]{new Integer(2),v,new Integer(dt)}));
		stage.setCamera(ceye,cto.add(v));
	}

	public void cameraMoveTo(Vector3D eye,Vector3D to,int dt)
	{
		stage.sendEvent(BasicAmpedEvent.create(-1 ,97,new Object[]{new Integer(3),eye,to,new Integer(dt)}));
		stage.setCamera(ceye.set(eye),cto.set(to));
	}

	/**
	 * Passes nulls to the stage but leaves ceye and cto as they were, so a later cameraMove starts
	 * from the last values set.
	 */
	public void cameraUnset()
	{
		stage.sendEvent(BasicAmpedEvent.create(-1 ,97,new Object[]{new Integer(4)}));
		stage.setCamera(null,null);
	}

	public void cameraChangeToBattleReviseEye(Vector3D v)
	{
		stage.sendEvent(BasicAmpedEvent.create(-1 ,97,new Object[]{new Integer(5),v}));
	}

	public void cameraChangeToBattle()
	{
		stage.sendEvent(BasicAmpedEvent.create(-1 ,97,new Object[]{new Integer(6)}));
	}

	/**
	 * The player camera methods send event 74 to the player with sub-codes 5, 6 and 7; the first
	 * two skip dead players.
	 */
	public void playerCameraUnset(int group,int pno)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null&&pm.isDead()==false)
		{
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(),74,new Object[]{new Integer(5)}));
		}
	}

	public void controllOffCameraEnabled(int group,int pno,boolean b)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null&&pm.isDead()==false)
		{
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(),74,new Object[]{new Integer(6),new Integer(b?1:0)}));
		}
	}

	public void switchPlayerCamera(int group,int pno,int tno)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null)
		{
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(),74,new Object[]{new Integer(7),new Integer(tno)}));
		}
	}
	public int getGroupPlayerID(int group,int pno)
	{
		PlayerModel pm = getGroupPlayer(group,pno);
		if(pm!=null)
			return pm.getID();
		return -1;
	}

	public void playerVanish(int group,int idx,boolean b)
	{
		PlayerModel pm = getGroupPlayer(group,idx);
		if(pm==null)
			return;

		if(pm.isDead())
			return;

		pm.sendVanish(b);
	}

	public void playerEmotion(int group,int idx,int eid)
	{
		PlayerModel pm = getGroupPlayer(group,idx);
		if(pm!=null&&pm.isDead()==false)
		{
			pm.sendEvent(PlayerEmotionEvent.create(pm,eid));
		}
	}

	/**
	 * Returns -1 when no such player exists.
	 */
	public int getPlayerState(int group,int idx)
	{
        PlayerModel pm = getGroupPlayer(group,idx);
        return pm!=null?pm.state:-1;
	}

	/**
	 * Looks up the default emotion of the player's style in GameSetting and sends it only to a
	 * living player.
	 */
	public void playerStyleEmotion(int group,int idx)
	{
		PlayerModel pm = getGroupPlayer(group,idx);
		if(pm!=null&&pm.isDead()==false)
		{
			int eid = GameSetting.getSetting().getStyle(pm.userinfo.style).defemotion;
			pm.sendEvent(PlayerEmotionEvent.create(pm,eid));
		}
	}

	/**
	 * Unlike playerEmotion, this sends the emotion to dead players as well.
	 */
	public void playerEmotionAbsolute(int group,int idx,int eid)
	{
		PlayerModel pm = getGroupPlayer(group,idx);
		if(pm!=null)
		{
			pm.sendEvent(PlayerEmotionEvent.create(pm,eid));
		}
	}

	public void playerScript(int group,int idx,int sid)
	{
		playerScript(group,idx,sid,0,null);
	}

	public void playerScript(int group,int idx,int sid,int argi,Object argv)
	{
		PlayerModel pm = getGroupPlayer(group,idx);
		if(pm!=null&&pm.isDead()==false)
		{
			pm.sendEvent(PlayerScriptEvent.create(pm,sid,argi,argv));
		}
	}


	public void playerScript(PlayerModel pm,int sid)
	{
		if(pm!=null&&pm.isDead()==false)
		{
			pm.sendEvent(PlayerScriptEvent.create(pm,sid,0,null));
		}
	}

	/**
	 * The argument is ignored; the shutter closes with type -1.
	 */
	public void closeShutter(Object arg)
	{
		closeShutter(-1);
	}

	public void closeShutter(int type)
	{
	    if(stage==null)
			return;
		stage.sendEvent(StagePanelEvent.create_2(-1,22,type));
	}

	public void openShutter()
	{
	    if(stage==null)
			return;
		stage.sendEvent(StagePanelEvent.create_3(-1,23));
	}

    /**
     * The model for entryid is cast to PlayerViewModel; a null result gives -1.
     */
    public int getPlayerRank(int entryid)
    {
		PlayerModel pm = (PlayerViewModel)stage.getPlayerForEntryID(entryid);
		if(pm!=null)
		{
			return pm.getUserInfo().getRank(true).idx;
		}
		else
			return -1;
	}
	public int getGroupPlayerCount(int group)
	{
		return getGroupPlayerCount(group,false);
	}
	/**
	 * Players with a parentid other than -1 are never counted, which matches how getGroupPlayer
	 * numbers them.
	 */
	public int getGroupPlayerCount(int group,boolean checkAlive)
	{
		int c=0;
	    int size = stage.getModelNum();
		for(int i=0;i<size;i++)
		{
			AmpedModel m = stage.modelAt(i);
			if(m instanceof PlayerModel)
			{
				if((checkAlive==false || m.isDead()==false) && m.getGroup()==group)
				{
					if(((PlayerModel)m).parentid != -1)
						continue;
					c++;
				}
			}
		}
		return c;
	}
	/**
	 * Group -1 matches every group. The index counts only models whose parentid is -1: for [A in
	 * group 1, child in group 1, B in group 1], group 1 with pno 1 returns B.
	 */
	public PlayerModel getGroupPlayer(int group,int pno)
	{
		PlayerModel pm = null;

		if(stage!=null)
		{
			int size = stage.getModelNum();
			int no = 0;
			for(int i=0;i<size;i++)
			{
				AmpedModel m = stage.modelAt(i);
				if((m instanceof PlayerModel) && (m.getGroup()==group || group==-1))
				{
					if(((PlayerModel)m).parentid != -1)
						continue;
					if(no==pno)
					{
						pm = (PlayerModel)m;
						break;
					}
					no++;
				}
			}
		}
		return pm;
	}

	public int setSpeach(int kind,int mes_no)
	{
		if(stage==null)
			return 0;
		if(stage.rule==null)
			return 0;
		return stage.rule.setSpeach(kind,mes_no);
	}

	public void setSpeachScriptID(int scrid)
	{
		if(stage==null)
			return;
		if(stage.rule==null)
			return;
		stage.rule.setSpeachScriptID(scrid);
	}

	public int setSpeach(int kind)
	{
		if(stage==null)
			return 0;
		if(stage.rule==null)
			return 0;
		return stage.rule.setSpeach(kind);
	}

	/**
	 * The rule is cast to GuardianRule without a check, so these overloads need a guardian stage.
	 */
	public int setSpeachEpisode(int kind,int mes_no)
	{
		if(stage==null)
			return 0;
		if(stage.rule==null)
			return 0;
		return ((GuardianRule)stage.rule).setSpeachRedBull(kind,mes_no);
	}

	public int setSpeachEpisode(int kind)
	{
		if(stage==null)
			return 0;
		if(stage.rule==null)
			return 0;
		return ((GuardianRule)stage.rule).setSpeachRedBull(kind);
	}

	public void showTargetHelp(int type)
	{
		showTargetHelp(type,-1);
	}

	public void showTargetHelp(int type,int npcmax)
	{
		showTargetHelp(type,npcmax,-1);
	}
	public void showTargetHelp(int type,int npcmax,int targetmax)
	{
		showTargetHelp(type,npcmax,targetmax,-1,-1);
	}

	/**
	 * With navigation on, it sends an int array of three values, or five when both help values
	 * differ from -1. With navigation off, only type goes out on the same panel code 21.
	 */
	public void showTargetHelp(int type,int npcmax,int targetmax,int help_1,int help_2)
	{
		if(stage==null)
			return;
		if(GameSetting.getSetting().navigation)
		{
			if(help_1!=-1&&help_2!=-1){
				stage.sendEvent(StagePanelEvent.create_4(-1,21
					,new int[]{type,npcmax,targetmax,help_1,help_2}));
			}else{
				stage.sendEvent(StagePanelEvent.create_4(-1,21
					,new int[]{type,npcmax,targetmax}));
			}
		}
		else
		{
			stage.sendEvent(StagePanelEvent.create_2(-1,21,type));
		}
	}

	/**
	 * After sending talk panel 17, it installs a stopper on the running KFrame that reads
	 * runningEvent on every check. For episode tasks the flag is false and the frame keeps
	 * running. Otherwise the frame stays stopped until runningEvent is set back to false.
	 */
	public void showTalkPanel(String method)
	{
		if(stage==null)
			return;

		stage.sendEvent(StagePanelEvent.create_4(-1,17,method));

		KFrame kf = KFrame.currentFrame();
		if(kf==null)
			return;

		if((stage.server.getTask() instanceof InvokedEpisodeTask)
			|| (stage.server.getTask() instanceof GuardianTaskChain.EpisodeStageTask))
		{
			runningEvent = false;
		}
		else
			runningEvent = true;

		final FrameStopper fs = new FrameStopper()
			{
				public boolean stopping(KFrame f)
				{
					return runningEvent;
				}
			};
		kf.setStopper(fs);
	}
	/**
	 * Public so that code outside this method can release a frame held by showTalkPanel's stopper.
	 */
	public boolean runningEvent;

	/**
	 * The dungeon rule must run selectRoom, makeMap and connectRoom in that order before its room
	 * list is returned; other rules give null.
	 */
	public int[] selectRoom()
	{
		if(stage==null)
			return null;
		if(stage.rule instanceof DungeonRule){
			DungeonRule rule = (DungeonRule)stage.rule;
			rule.selectRoom();
			rule.makeMap();
			rule.connectRoom();
			return rule.roomlist;
		}else{
			return null;
		}
	}

	public void openReturn()
	{
		if(stage.rule instanceof DungeonRule){
			DungeonRule rule = (DungeonRule)stage.rule;
			rule.openReturn();
		}
	}

	/**
	 * Bit 1 of info is set while the room's group still has living models. A rule result of -1 is
	 * passed back. A positive result n opens item "door_<roomid>_<n-1>", so room 3 with result 2
	 * opens "door_3_1". 0 opens nothing, and -1 also comes back with no stage or another rule.
	 */
	public int updateDoor(int roomid)
	{
		int no = -1;

		if(stage==null)
			return no;

		if(stage.rule instanceof DungeonRule){
			int info=0;

			if(getAliveCount(roomid) > 0)
				info |= 1;

			DungeonRule rule = (DungeonRule)stage.rule;
			no = rule.updateDoor(roomid,info);

			if(no==-1)
				return -1;

			if(no > 0){
				itemScript("door_"+roomid+"_"+(no-1),"open",0,"door");
			}

		}
		return no;
	}

	/**
	 * With no stage the caller's array is returned unchanged.
	 */
	public int[] getLayers(int[] layers)
	{
		if(stage!=null)
			layers = stage.getLayers(layers);
		return layers;
	}

	/**
	 * Runs the part's setStageLight script with the light ID from the dungeon rule's floor data.
	 */
	public void setStageLight_Dungeon(String pname)
	{
		if(stage!=null && stage.rule instanceof DungeonRule)
		{
			stage.partsScript(pname,"setStageLight",((DungeonRule)stage.rule).fd.stagelightid);
		}
	}

	public void generateFloorNPC()
	{
		if(stage!=null && stage.rule instanceof DungeonRule)
		{
			((DungeonRule)stage.rule).generateFloorNPC();
		}
	}

	public void setStartEnemy()
	{
		if(stage!=null && stage.rule instanceof DungeonRule)
		{
			((DungeonRule)stage.rule).setStartEnemy();

		}
	}

	public int floorManager(int generateInfo)
	{
		if(stage!=null && stage.rule instanceof DungeonRule)
		{
			DungeonRule rule = (DungeonRule)stage.rule;
			return rule.floorManager(generateInfo);
		}
		else
			return 0;
	}

	/**
	 * True only under a DungeonRule whose current floor equals the episode's start floor.
	 */
	public boolean isStartFloor()
	{
		if(stage!=null && stage.rule instanceof DungeonRule)
		{
			DungeonRule rule = (DungeonRule)stage.rule;
			if(rule.floor == rule.ep.getStartFloor())
				return true;
			else
				return false;
		}
		else
			return false;
	}

	public boolean isTimeLimit()
	{
		if(stage!=null && stage.rule instanceof DungeonTimeAttackRule)
		{
			return ((DungeonTimeAttackRule)stage.rule).isTimeLimit();
		}
		return false;
	}

	public boolean isBingoEnabled()
	{
		return GameSetting.getSetting().new_medal;
	}

	public boolean isLanguage(String lang)
	{
		return GameSetting.getSetting().isLanguage(lang);
	}

	public int getGuardmode()
	{
		return ClientSetting.getSetting().ctr.guardmode;
	}

	public Object getGuildBattleBulletinInfo()
	{
		return GuildBattleSetting.info;
	}
	public int getEnemyTurnNum(int epid)
	{
		GuardianData.Episode ep = GameSetting.getSetting().getGuardian().getEpisode(epid);
		if(ep!=null)
			return ep.enemyturn;
		return 0;
	}
	public int getNPCID(String code, int ofs)
	{
		return NPCInfo.id(code,ofs);
	}

	int getArrayLength(int[] i)
	{
		return i.length;
	}

}

/*
 * Models one unit on the tile map. It holds tile and pixel positions, a sprite driven by a numeric
 * state machine, a pending action mode with its target and arguments, and several Vectors of timed
 * effects. setAction records a mode, and executeAction is then called repeatedly to carry it out;
 * the mode stays set until it finishes and endAction clears it. Movement runs sendBlock (path
 * planning), then followPath, moveTowards, tryMove, tryMoveDirection, tryStep and tryJump; a step
 * first shifts the pixel position and undoes it if the tile under it is blocked. tick runs
 * cooldown and regen, then the effect queues, then state transitions. The selected unit, argCache
 * and lastTurn are static and shared by every unit.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MapUnit extends Entity {
	public int kind;
	/**
	 * Mode 6 adds 100 to this value and endAction takes it back modulo 100, so code reading it
	 * during mode 6 sees 100 plus the base value.
	 */
	public byte dir;
	/**
	 * the name of unit
	 */
	public String label = "";
	public int pixelX;
	public int pixelY;
	/**
	 * Besides the constructor value, changeState stores its dir argument here, so this field also
	 * serves as the facing read by getSpriteIndex and getFacingDirection.
	 */
	public byte team;
    /**
     * -1 means nothing pending; any other value is copied into team on the next change to state 0,
     * with negatives other than -1 becoming 0.
     */
    public byte pendingTeam = -1;
	/**
	 * Holds typed values read by getTypeAt, getValueAt, getIntAt and getTextAt; each reader casts
	 * to its own value type, so the element at an index must match the reader used.
	 */
	public Vector entries = new Vector();

	
	public Sprite sprite;
	/**
	 * -1 until the first changeState; 0 is idle, 1 walking, and states 20 to 61 are the attack
	 * pairs tested by isCavalryState and isMounted.
	 */
	public int state = -1;
	
	public static int fontStyle = 0;
	public static byte defaultLevel = 1;
	/**
	 * drawLevelLabel and draw for owner 1024 overwrite this field, and the new colour stays for
	 * later drawing.
	 */
	public int textColor = Resources.textColors[0];
	public byte targetX;
	public byte targetY;
	public Vector path =null;//the current path to the target place
	public byte playerFlag = 0;
	public byte moveDir = 0;
	
	public Container container;
	/**
	 * Bit mask set by setFlag; bit 4 limits changeState to states 2, 3 and 9, bit 2 is checked for
	 * a carried passenger, and bit 128 together with an inactive flag makes canAct false.
	 */
	private short flags = 0;
	/**
	 * Either empty or exactly five entries, in the order queueAction adds them: action code, state
	 * to enter, attacker, effect sprite, data array.
	 */
	private Vector pendingQueue = new Vector();
	/**
	 * Counts ticks down in updateRegen; when it reaches 0 disableIfDue sets the disabled bit.
	 */
	public byte cooldown = 0;
	/**
	 * Mixes delay counters (IntValue), number sprites and text holders of [text, age]; a counter
	 * hides the entry right after it until it runs out.
	 */
	private Vector messages = new Vector();
	public Vector effects = new Vector();
	/**
	 * Maps sprite track ids to int arrays [x, y, id, speed, arrived] used to fly number sprites
	 * across the screen.
	 */
	public Timeline animator = new Timeline();
	/**
	 * Each IntValue packs alpha*10000 + state and is consumed by spawnNext.
	 */
	public Vector moveQueue = new Vector();
	/**
	 * Holds pairs: a head (Value[] countdown array or IntValue linger timer) followed by its
	 * number sprite.
	 */
	private Vector stageQueue = new Vector();
	/**
	 * Each entry is an Object array whose element 7, if not null, is a sprite drawn by
	 * drawOverlays.
	 */
	public Vector overlays = new Vector();
	
	/**
	 * Shared across all units; drawSelection compares kinds against it, so every unit of the
	 * selected kind is highlighted.
	 */
	public static MapUnit selected = null;
	/**
	 * One sprite for all units, so each highlighted unit drawn in a frame advances the same
	 * animation.
	 */
	private static Sprite highlight = Sprite.loadShared(2240000, 0);
	protected static Icon uiFont = new Icon(11001000);
	public static boolean cursorVisible = false;

	public short speed = 6;
	private byte activeFlag = 1;

    public byte side = 0;
    public int mode = 0;
    public Value[] actionArgs = null;//pending arguments for this unit
	public MapUnit actionTarget = null;//pending target for the action.
    
    /**
     * Keyed by the decimal string of a kind; each value is a three-element array of dir and
     * doubled tile coordinates, written by cacheSprites.
     */
    public static Hashtable argCache =new Hashtable();
    protected static byte lastTurn = 0;//set by getQueuedTarget

    /**
     * The kind field takes the id argument, while the kind argument only selects the sprite, by
     * its digits from the hundred-thousands place up.
     */
    public MapUnit(int x1, int y1, byte team,int kind,int id,int progress)
    {
         this.kind = id;
         this.container = new Container();
         this.width = 1;
         this.height = 1;
	     this.tileX = (byte)x1;
	     this.tileY = (byte)y1;
	     this.team = team;
	     // type is the digits from the hundred-thousands place up, e.g. kind 134567 gives type 1.
	     int type = kind/100000;
		 if (type==1|| type==2)
		 {
				// For kind 134567: profile 13, style 3, and getTileMultiplier(13) loads sprite
				// 200000.
				int profile = kind/10000;
				int style = profile%10;
		        sprite = Sprite.load(getTileMultiplier(profile), 1);
		        Sprite.setStyle(sprite, type, style);
		        // Brings the unit to idle state 0 with its first frame, since state starts at -1.
		        this.resetState();
		 }
		 else if (type==4 || type==3)
		 {
				// Keeps the middle digits and scales them: kind 312345 gives 12345/100 = 123, so
				// sprite 1230000.
				int spriteId = kind%100000/100*10000;
				this.sprite = (type==3)?Sprite.load(spriteId, 1):Sprite.load(spriteId, 0);
				// Type 3 sprites start in walking state 1 without changing facing.
				if (this.sprite!=null && type==3)
					this.changeState(1, 0);
		 }
		 else if (type==7)
		 	this.sprite = Sprite.createText(kind, "", 2);
		 else if (type==8)
		 	this.sprite = Battle.createSpriteFor(kind, true, null);
		 else if (kind==2010000 || kind==1110000)
		 {
			 // 2010000 gives type 20 and 1110000 type 11, so the earlier type tests never catch
			 // these two kinds.
			 this.sprite = Sprite.load(kind, 0);
			 this.sprite.setValue(0, 0);
		 }
		 else if (type==9)
		 	this.sprite = Battle.createSprite(kind, null);
     }
    
    /**
     * Calls endAction first so the cleanup of the old mode runs (path cancel, facing restore)
     * before the new mode is stored.
     */
    public void setAction(int mode, MapUnit unit, Value[] values)
    {
    	this.endAction(-1);
    	this.mode = mode;
    	this.actionTarget = unit;
    	this.actionArgs = values;
    	if (this.mode==6)
    		this.dir = (byte)(100+this.dir%100);
    }
    
    //clears the current mode; -1 ends any mode
    public void endAction(int toEnd)
    {
    	// With a specific mode given, nothing happens unless it is the current one, so callers can
    	// end their own mode without disturbing another.
    	if (toEnd!=-1 && toEnd!=this.mode)
    		return;
    	switch (this.mode)
    	{
    	case 1:
    	case 3:
    	case 4:
    	case 7:
    		this.cancelPath(false);
    		break;
    	case 5:
			// Needs actionArgs of at least 16 entries here; an owner-1 unit leaves the attack
			// state only if it is the one stored at index 15.
			if (this.owner==1 && isCavalryState(this.state) && this.state==this.actionArgs[15].getValue())
				this.changeState(0, -1);
    		break;
    	case 6:
    		this.dir = (byte)(this.dir%100);
    		break;
    	default:
    		break;
    	}
    	// Every ended mode falls back to 0 with no target and no arguments, which getActionArgs
    	// and getRequiredCount then see.
    	this.mode = 0;
    	this.actionTarget = null;
    	this.actionArgs = null;
    }
    
    public Value[] getActionArgs(int mode)
    {
    	return this.mode==mode?this.actionArgs:null;
    }
    
    /**
     * Gives the range, in tiles, that sendBlock and tryMoveToTile use to stop short of a target; 0
     * means reach the exact tile.
     */
    public int getRequiredCount()
    {
		switch (this.mode)
		{
		case 1:
        	if (this.actionArgs!=null)
                return Rules.countActive(this.actionArgs);
        	return 2;
		case 3:
			if (this.actionArgs!=null)
				return this.actionArgs[0].getValue();
			return 1;
		default:
			return 0;
		}
    }
    
    public static boolean canPursue(MapUnit player, MapUnit target, boolean checkPriority)
    {
    	// Fails for a missing target, one no longer in the map's unit list, or, when the pursuer
    	// has owner 1, a target that cannot act.
    	if (target == null || !target.isRegistered() || (player.owner==1 && !target.canAct()))
    		return false;
    	if (checkPriority)
    	{
    		// With checkPriority the target must also not be in state 4.
    		return !target.isState(4);
    	}
    	return true;
    }
    
    public boolean isRegistered()
    {
    	return GameMap.getInstance().units.contains(this);
    }
    
    public static void setSelected(MapUnit unit)
    {
    	selected = unit;
    	// Drag state and config view are reset on every selection change, including a change to
    	// null.
    	Config.getInstance().resetDrag();
    	Config.getInstance().refresh();
    	if (selected!=null)
    		Input.touchSecondary = null;
    }
    
    public static MapUnit getSelected()
    {
    	return selected;
    }
    
    public static int getSelectedKind()
    {
    	return selected != null ? selected.getKind() : -1;
    }
    
    public int getKind()
    {
        return this.kind;
    }
    
    public String getLabel()
    {
    	return this.label;
    }
    
    /**
     * These stat accessors return fixed numbers and their setters keep nothing, so with these
     * bodies drawGauge never draws and updateRegen never heals; adjustHealth and adjustMoves rely
     * on them for the current values and maximums.
     */
    public int getAttackPower()
    {
    	return 0;
    }
    
    public byte getNoTarget()
    {
        return -1;
    }
    
    public int getDefense()
    {
    	return 0;
    }
    
    public int getHealth()
    {
    	return 0;
    }
    
    public void setCurrentHealth(int health)
    {
    }
    
    public int getMaxHealth()
    {
    	return 0;
    }
    
    public void setMaxHealth(int maxHealth)
    {
    }
    
    public int getMoves()
    {
    	return 0;
    }
    
    public void setMoves(int moves)
    {
    }
    
    public int getMaxMoves()
    {
    	return 0;
    }
    
    public void setMaxMoves(int maxMoves)
    {
    }
    
    public int getHealRate()
    {
    	return 0;
    }
    
    public int getBuffCount()
    {
    	return 0;
    }
    
	/**
	 * The maximum becomes getMaxHealth plus maxChange, at least 1, and the current value is clamped
	 * to it. A negative current means keep the present one. Zero starts a cooldown of cooldownTicks
	 * ticks, after which the unit is marked disabled.
	 */
	public void adjustHealth(int maxChange, int health, int cooldownTicks)
	{
		// Example: max 10 and maxChange -12 give -2, raised to 1 below, and a requested health of
		// 5 is then cut to 1.
		int maxHP = this.getMaxHealth()+maxChange;
		if (health<0)
		{
			health = this.getHealth();
		}
		else if (health==0 && !this.isDisabled(false) && this.cooldown<=0)
		{
			this.cooldown = (byte)cooldownTicks;
			this.disableIfDue();
		}
		if (maxHP<=0)
			maxHP = 1;
		if (health>maxHP)
			health = maxHP;
		this.setCurrentHealth(health);
		this.setMaxHealth(maxHP);
	}
    
  		/**
  		 * Same clamping as adjustHealth without the zero case: max 4 and maxChange 2 give 6, so a
  		 * request of 9 moves is stored as 6.
  		 */
  		public void adjustMoves(int maxChange, int moves)
  		{
  			int maxMoves = this.getMaxMoves()+maxChange;
  			if (moves<0)
  			{
  				moves = this.getMoves();
  			}
  			if (maxMoves<=0)
                maxMoves = 1;
  			if (moves>maxMoves)
  				moves = maxMoves;
  			this.setMoves(moves);
  			this.setMaxMoves(maxMoves);
  		}
  
	public short getAttackRange()
	{
		return 0;
	}
	
	
	public void applyEffect(int effect)
	{
		
	}

	public int getSightRange()
	{
		return 5;
	}
	
	public int getFlags()
	{
		return 0;
	}
	
	public int getTileType()
	{
		return 0;
	}
	    
	protected void onFlagsChanged(int flags)
	{
	}
	
	/**
	 * Only bit 0x20 of getFlags decides; the argument does not change the result.
	 */
	public boolean isDisabled(boolean isMounted)
	{
		return (this.getFlags()&0x20)!=0;
	}
	
	public byte getActive()
	{
		return this.activeFlag;
	}
	
	public void setActive(int active)
	{
		this.activeFlag = (byte)active;
	}
	
	/**
	 * Runs only when hero ids exist and the tile type is non-zero; otherwise the active flag keeps
	 * its old value and onActiveChanged is not called.
	 */
	public void updateActive()
	{
        int type = this.getTileType();
		if (Hero.heroIds != null && Hero.heroIds.length != 0 && type != 0)
		{
			this.setActive(1);
	        // If either side is 0, the unit goes inactive when its tile type is one of the hero
	        // ids; with both sides non-zero it is active only when the sides match.
	        if (side==0 || Banners.current.side==0)
	        {
	        	for (int i = 0; i < Hero.heroIds.length; i++)
	            {
	    			if (Hero.heroIds[i] == type)
	    			{
	    				this.setActive(0);
	                    break;
	    			}
	            }
	        }
	        else
	            this.setActive( side==Banners.current.side ? 1 : 0 );
	        this.onActiveChanged();
		}
	}
	
	public void onActiveChanged()
	{
		
	}
	
	public void setTextColor(int color)
	{
		this.textColor = color;
	}
	
	public int getNoneIndex()
	{
        return -1;
	}
	
	/**
	 * Example: profile 13 gives 2*100000 = 200000, profile 22 gives 300000, and anything unlisted
	 * gives 100000.
	 */
	public static int getTileMultiplier(int profile)
	{
		int value=1;
        switch (profile)
		{
		case 13:
		case 14:
		case 24:
			value = 2;
			break;
		case 22:
		case 26:
			value = 3;
			break;
		default:
			value = 1;
			break;
		 }
		return value*100000;
	}
	
	public void updateFlags(int oldFlags, int newFlags)
	{
		// Runs when the disabled bit is newly set, or is set while the unit is not already in
		// state 3 or 4, so a disabled unit is always driven into state 3.
		if ((oldFlags & 0x20)==0 && (newFlags & 0x20)!=0 || this.state!=3 && this.state!=4 && (newFlags & 0x20)!=0)
		{
			// Stops everything in progress before capture: action, path, queued moves and the
			// bit-4 lock, so changeState(3) is not redirected to state 2.
			this.endAction(-1);
			this.cancelPath(true); 
			this.clearMoveQueue(true);
			this.setFlag(4, false);
			this.onCaptured();
			this.changeState(3, -1);
		}
		else if ((oldFlags & 0x20)!=0 && (newFlags & 0x20)==0)
		{
			// When the disabled bit clears, the unit returns to idle, and for owner 1 input and
			// drag are reset and the game mode is set to 1.
			this.changeState(0, -1);
			if (this.owner==1)
			{
				Config.getInstance().clearInput();
				Config.getInstance().resetDrag();
				Game.setMode(1);
			}
            this.onMoveEnd(false);
		}
		else
		{
			//no state changes
			return;
		}
		// Only reached by the two branches above, so a call with no change in the disabled bit
		// leaves the cooldown alone.
		this.cooldown = 0;
	}
    
    protected void onCaptured()
    {
		Rules.setFlag(Banners.current, this.getKind());
    }

	/**
	 * Called after each cooldown decrement; acts only once the count is at 0 or below.
	 */
	private void disableIfDue()
	{
		if (this.cooldown<=0)
		{
			int oldFlags = this.getFlags();
			// onFlagsChanged gets the new mask before updateFlags compares old and new, so the
			// disabled bit is treated as newly set.
			this.onFlagsChanged(oldFlags | 0x20);
			this.updateFlags(oldFlags, oldFlags | 0x20);
		}
	}
	
	/**
	 * for a unit to transit to a new state
	 * @param state the new state
	 * @param dir the facing direction, -1 to keep it
	 * @return true if the sprite has been updated
	 */
	public boolean changeState(int state, int dir)
	{
		// A disabled unit may only enter state 3 or 4.
		if (this.isDisabled(false))
	    {
            if (state!=3 && state!=4)
                return false;
	    }
	    else if (this.hasFlag(4))
	    {
            // Under bit 4 any other state becomes 2, unless the unit is already in 3, 2 or 9, in
            // which case the call is refused.
            if (state!=3 && state!=2 && state!=9)
        	{
        		if (this.state==3 || this.state==2 || this.state==9)
        			return false;
        		state = 2;
        	}
	    }
    	else if (this.isMounted() && state==1)
    		return false;
    		
		if (state==0 && this.pendingTeam!=-1)
		{
			this.team = this.pendingTeam;
			this.pendingTeam = -1;
			if (this.team<0)
				this.team = 0;
		}
		// No change when both the state and the facing match, and a dir of -1 means keep the
		// facing.
		if (this.state==state && (dir==-1 || this.team==dir))
			return false;
		if (dir!=-1)
		{
			this.team = (byte)dir;
		}
		
		int oldstate = this.state;
		// The state is stored before the sprite check, so a unit without a sprite still changes
		// state but returns false.
		this.state = state;
		if (this.sprite==null)
			return false;
		// Same state with a new facing only swaps the pose; a new state sets the frame and
		// restarts playback.
		if (oldstate==this.state)
			this.sprite.setPose(this.getSpriteIndex(state));
		else
		{
			this.setSpriteFrame(this.getSpriteIndex(state));
			this.sprite.play(1, true);
		}
		return true;
	}
	
	/**
	 * Returns 0 when the target is lower on screen, 2 higher, 1 to the right and 3 to the left,
	 * with ties in distance going to the horizontal; e.g. current (10,10) and target (30,15) give
	 * dx 20, dy 5, so 1.
	 */
	public static int getFacingDirection(MapUnit current, MapUnit target)
	{
		if (current == null)
			return target!=null?target.team:-1;
		if (target != null)
		{
			// Two units of the same kind give -1, so changeState keeps the facing.
			if (current.getKind()==target.getKind())
				return -1;
			int dx = Math.abs(current.pixelX-target.pixelX),
				dy = Math.abs(current.pixelY-target.pixelY);
			if (dx==0 && dy==0)
				return 0;
			if (dy<=dx)
			{
				return current.pixelX<target.pixelX?1:3;
			}
			else
			{
				return current.pixelY<target.pixelY?0:2;
			}
		}
		// With no target the unit keeps its own facing.
		return current.team;

	}
	
    private void refreshSprite()
    {
        if (this.sprite!=null)
            this.setSpriteFrame(this.getSpriteIndex(this.state));
    }

	public void setSpriteState(int state)
	{
		if (this.sprite!=null)
			this.sprite.setValue(state, 0);
	}
	
    public void setSpriteFrame(int id)
    {
        if (this.sprite!=null)
            this.sprite.setValue(id, 0);
    }

	public boolean isState(int state)
	{
		return this.state == state;
	}
	
	
	/**
	 * Battle.getFrameIndex gets the base state, the facing and the sprite.
	 */
	public int getSpriteIndex(int state)
	{
		return Battle.getFrameIndex(getBaseSprite(state), this.team, this.sprite);
	}
    
    public static int getBaseSprite(int state)
    {
    	// Drops the thousands so mounted states map to their base, and 11 maps to 1: 1011 gives 1,
    	// 20 gives 20.
    	int index = state%1000;
    	return index==11?1:index;
    }
	
	public boolean resetState()
	{
		return this.changeState(0, -1);
	}
	
	/**
	 * Coordinates are cast to byte; refreshTile then snaps the pixel position to the tile and
	 * tells the map.
	 */
	public void setPosition(int x, int y)
	{
		this.tileX = (byte)x;
		this.tileY = (byte)y;
		this.refreshTile();
	}
    
    public void refreshTile()
    {
        Tile tile = GameMap.getInstance().tileAt(this.tileX, this.tileY);
        this.pixelX = (short)tile.x;
        this.pixelY = (short)tile.y;
        GameMap.getInstance().updateUnit(this, false);
    }
    
    /**
     * An index past the end gives 0 (or null for text) rather than an error.
     */
    public byte getTypeAt(int i)
    {
    	if (i<this.entries.size())
    		return ((ByteValue)this.entries.elementAt(i)).value;
    	return 0;
    }
    
    public short getValueAt(int i)
    {
    	if (i<this.entries.size())
    		return ((ShortValue)this.entries.elementAt(i)).value;
        return 0;
    }
    
    public int getIntAt(int i)
    {
        if (i<this.entries.size())
            return ((IntValue)this.entries.elementAt(i)).value;
        return 0;
    }
    
    public String getTextAt(int i)
    {
        if (i<this.entries.size())
            return ((StringValue)this.entries.elementAt(i)).getText();
        return null;
    }
    
    public void draw(Graphics g)
    {
    	// The screen y is lifted by the terrain height at the unit's tile.
    	int screenx = GameMap.getInstance().screenX(this.pixelX),
    		screeny = GameMap.getInstance().screenY(this.pixelY)-GameMap.getInstance().heightAt(this.tileX, this.tileY);
  
    	this.drawBody(g, screenx, screeny);
        
    	this.drawOverlay(g, screenx, screeny);
    	if (this.owner==1024)
    	{
    		// Units with owner 1024 draw a level label 60 pixels plus one font height above their
    		// base; the colour set here can be changed by the label's leading digit.
    		textColor = Resources.textColors[6];
    		this.drawLevelLabel(g, screenx, screeny-60-Resources.fontHeight);
    	}
    }

	public void pushPosition()
	{
		// Stores the unit's tile with dir -1 under its kind; e.g. kind 5 at tile (3,4) stores -1,
		// 6, 8.
		cacheSprites(this.getKind(), -1, this.tileX, this.tileY);
	}
    
    public static void cacheSprites(int kind, int dir, int tx, int ty)
    {		
    	// An existing array is updated in place instead of replaced, so any holder of it sees the
    	// new values.
    	Value[] value = (Value[])argCache.get(""+kind);
    	if (value==null)
    	{
    		value = new Value[] { new IntValue(dir), new IntValue(tx*2), new IntValue(ty*2) };
    		argCache.put(""+kind, value);
    	}
		else
		{	
			value[0].setValue(dir);
			value[1].setValue(tx*2);
			value[2].setValue(ty*2);
		}
    }
    
    public boolean removeEffect(int state)
    {
    	return this.container.items.removeElement(findEffect(state));
    }
    
    public Sprite findEffect(int state)
    {
    	// The state packs a profile and an index: 12005 gives profile 120000 and index 5, matched
    	// against each container sprite's kindId and index.
    	int profile = state/1000*10000, 
    		index = state%1000;
        for (int i = 0; i < this.container.count(); i++)
        {
            Sprite effect = (Sprite)this.container.items.elementAt(i);
            if  (effect.kindId==profile && effect.index==index)
                return effect;
        }
        return null;
    }
	
	public void drawOverlay(Graphics g, int screenx, int screeny)
	{
        this.container.drawItems(g, screenx, screeny, true);
	}
	
	protected void drawBody(Graphics g, int screenx, int screeny)
	{
		this.drawSelection(g, screenx, screeny);
        if (this.sprite!=null)
        	this.sprite.draw(screenx, screeny, g);
	}
	
	protected void drawSelection(Graphics g, int screenx, int screeny)
	{
        if (MapUnit.getSelectedKind() == this.getKind())
        {
            // Pose 0 marks an inactive unit and pose 1 an active one.
            highlight.setPose(this.getActive()==0?0:1);
            highlight.draw(screenx, screeny, g);
            highlight.update(100);
        }
	}

	public int drawLabel(Graphics g, int x, int y, int tileSize)
	{
		// An empty label is filled once from getLabel and then kept.
		if (this.label.equals(""))
            this.label = this.getLabel();
		// Centres the text on x; the left edge is returned to the caller.
		x -= (Resources.font.stringWidth(label))/2;
		if (getSelectedKind() == this.getKind())
 			this.drawNameTag(g, x, y);
		this.drawText(g, this.label, x, y);
		return x;
	}

	protected void drawText(Graphics g, String text, int sx, int sy)
	{
		// fontStyle 0 draws plain text; otherwise the outline colour index wraps, e.g. fontStyle 4
		// with 3 outline colours uses index 0.
		if (fontStyle==0)
			DrawUtil.drawText(g, text, sx, sy, this.textColor);
		else
			DrawUtil.drawText(g, text, sx, sy, this.textColor, Resources.outlineColors[(fontStyle-1)%Resources.outlineColors.length]);
	}

	//a leading digit in the label selects the text color
	private void drawLevelLabel(Graphics g, int x, int y)
	{
		if (this.label.equals(""))
            this.label = this.getLabel();
		String actual = this.label;
		if (this.label.length()<1)
			return;
		try
		{
			// Example: label "3Chief" sets textColors[3] and draws "Chief"; a label not starting
			// with a digit throws here, so the whole label is drawn in the current colour.
			int colorIndex = Integer.parseInt(this.label.substring(0, 1));
			this.textColor = Resources.textColors[colorIndex];
			actual = this.label.substring(1, this.label.length());
		}
		catch (Exception e)
		{
			
		}
		x -= (Resources.font.stringWidth(actual))/2;
		// The tag width comes from the full label held in the field, including any leading digit.
		this.drawNameTag(g, x, y);
		if (fontStyle==0)
			DrawUtil.drawText(g, actual, x, y, this.textColor);
		else
			DrawUtil.drawText(g, actual, x, y, this.textColor, Resources.outlineColors[(fontStyle-1)%Resources.outlineColors.length]);
		
	}

	public void drawNameTag(Graphics g, int x, int y)
	{
		DrawUtil.fillRect(g, x, y, Resources.font.stringWidth(label), Resources.fontHeight, Screen.tagColor, 0);
	}
    
	public boolean drawGauge(Graphics g, int x, int y, int barWidth, int barHeight)
	{
		int maxHealth = this.getMaxHealth();
  		// Returns true only when a gauge was drawn, which needs a positive maximum and gauges
  		// turned on in Config.
  		if (maxHealth>0 && Config.showGauges)
  		{
  			DrawUtil.drawGauge(g, x, y, barWidth, barHeight, this.getHealth(), maxHealth, Resources.textColors[2], 4079166,true);
  			return true;
  		}
  		return false;
	}
    
    public void setCellsFromSprite(int start)
    {
    	if (this.sprite!=null)
        	this.sprite.update(start);
    }
	
	//whether it should draw below the entity
	public boolean isBelow(Entity other)
	{
		if (other instanceof MapUnit)
			return ((MapUnit)other).pixelY<this.pixelY || ((MapUnit)other).pixelY==this.pixelY && ((MapUnit)other).pixelX<this.pixelX;
		return super.isBelow(other);
	}
	
	public static byte getSideOf(int kind)
	{
		// The hundred-thousands digit decides: kind 1234567 gives 12 % 10 = 2, so side 0; any
		// other digit gives 1.
		if (kind<0)
			return -1;
		else if ((kind/100000)%10==2)
			return 0;
		else
			return 1;
	}
    
	public boolean tryMove(int direction, boolean attach, boolean onlyCheck, int dx, int dy)
	{
        GameMap map = GameMap.getInstance();
		// Caps the step at one tile, so a tile index computed as pixel divided by tile size can
		// change by at most one per call; negative values are not capped.
		if (dx>GameMap.tileWidth)
			dx=GameMap.tileWidth;
		if (dy>GameMap.tileHeight)
			dy=GameMap.tileHeight;
		// The map is updated only when the move succeeded.
		boolean moved = this.tryMoveDirection(direction, attach, onlyCheck, dx, dy);
		if (moved)
			map.updateUnit(this, false);
		return moved;
	}
	
	public boolean tryMoveDirection(int direction, boolean attach, boolean onlyCheck, int dx, int dy)
	{
		// A disabled or bit-4 unit reports success without moving, so callers do not treat it as
		// blocked.
		if (this.isDisabled(false) || this.hasFlag(4))
			return true;
		if (direction==Resources.keyCodes[5])//down
		{
			// Facings passed to tryStep are 0 down, 1 right, 2 up and 3 left.
			if (this.tryStep((byte)0,  attach, onlyCheck, 0, dy))
				return true;
			// Only with onlyCheck does a blocked straight step try to slide around the obstacle.
			if (onlyCheck)
				return this.tryDiagonal(5, attach, dx, dy);
		}
		else if (direction==Resources.keyCodes[4])//up
		{
			if (this.tryStep((byte)2,  attach, onlyCheck, 0, -dy))
				return true;
			if (onlyCheck)
				return this.tryDiagonal(4, attach, dx, dy);
		}
		else if (direction==Resources.keyCodes[2])//left
		{
			if (this.tryStep((byte)3,  attach, onlyCheck, -dx, 0))
				return true;
			if (onlyCheck)
				return this.tryDiagonal(2, attach, dx, dy);
		}
		else if (direction==Resources.keyCodes[3])//right
		{
			if (this.tryStep((byte)1,  attach, onlyCheck, dx, 0))
				return true;
			if (onlyCheck)
				return this.tryDiagonal(3, attach, dx, dy);
		}
		else if (direction==10000)
		{
			if (this.tryStep((byte)3,  attach, onlyCheck, -dx, 0))
			{
				this.tryMoveDirection(Resources.keyCodes[4], attach, false, 0, dy);
				return true;
			}
			return this.tryMoveDirection(Resources.keyCodes[4], attach, false, 0, dy);
		}
		else if (direction==10001)
		{
			if (this.tryStep((byte)3,  attach, true, -dx, 0))
			{
				this.tryMoveDirection(Resources.keyCodes[5], attach, false, 0, dy);
				return true;
			}
			return this.tryMoveDirection(Resources.keyCodes[5], attach, false, 0, dy);
		}
		else if (direction==10002)
		{
			if (this.tryStep((byte)1,  attach, true, dx, 0))
			{
				this.tryMoveDirection(Resources.keyCodes[4], attach, false, 0, dy);
				return true;
			}
			return this.tryMoveDirection(Resources.keyCodes[4], attach, false, 0, dy);
		}
		else if (direction==10003)
		{
			if (this.tryStep((byte)1,  attach, true, dx, 0))
			{
				this.tryMoveDirection(Resources.keyCodes[5], attach, false, 0, dy);
				return true;
			}
			return this.tryMoveDirection(Resources.keyCodes[5], attach, false, 0, dy);
		}
		return false;
	}
	
	//tries to get around a blocked step by moving sideways first
	private boolean tryDiagonal(int direction, boolean attach, int dx, int dy)
	{
		// Example for direction 5 (down): x -1, y 1, mx -1, my 1; it first probes (tileX-1,
		// tileY+1), and if that is blocked, (tileX+1, tileY+1).
		int mx = (direction==2||direction==3)?1:-1, 
			my = (direction==4||direction==5)?1:-1,
			x = direction==2?-1:direction==3?1:-1, 
			y = direction==4?-1:direction==5?1:-1;
		boolean moved = false;
		if (!GameMap.getInstance().isBlocked(this.dir, this.tileX+x, this.tileY+y))
		{
			// Takes the sideways step first, keyCodes[2] (left) for down or up and keyCodes[4]
			// (up) for left or right, then retries the original direction; inner calls pass
			// onlyCheck false so they cannot slide again.
			if (this.tryMoveDirection(Resources.keyCodes[2+(direction>3?0:2)], attach, false, dx, dy))
			{
				moved = true;
				this.tryMoveDirection(Resources.keyCodes[direction], attach, false, dx, dy);
			}
		}
		else if (!GameMap.getInstance().isBlocked(this.dir, this.tileX+mx*x, this.tileY+my*y))
		{
			// The other side uses keyCodes[3] (right) or keyCodes[5] (down).
			if (this.tryMoveDirection(Resources.keyCodes[3+(direction>3?0:2)], attach, false, dx, dy))
			{
				moved = true;
				this.tryMoveDirection(Resources.keyCodes[direction], attach, false, dx, dy);
			}
		}
		return moved;
	}

	private boolean tryStep(byte direction, boolean attach, boolean onlyCheck, int dx, int dy)
	{
		// The pixel position moves first because tryJump finds the tile from it; on failure the
		// offset is undone.
		this.pixelX += dx;
		this.pixelY += dy;
		boolean moved = tryJump(direction, onlyCheck);
		if (!moved)
		{
			this.pixelX -= dx;
			this.pixelY -= dy;
		}
		else
		{
			// A successful step tells the map the new pixel position and records the tile in
			// argCache.
			GameMap.getInstance().placeUnit(this.pixelX, this.pixelY, attach);
			this.pushPosition();
		}
		return moved;
	}

	

	/**
	 * Moves into the tile under the new pixel position only if isBlocked reports false for it.
	 * Tiles in row or column 0 are refused.
	 */
	private boolean tryJump(byte dir, boolean hasChecked)
	{
		// Example: tile width 16 and pixelX 40 give tx 2.
		int tx = this.pixelX/GameMap.tileWidth, 
			ty = this.pixelY/GameMap.tileHeight;
		// The unit's dir field is passed to isBlocked along with the tile.
		if (!GameMap.getInstance().isBlocked(this.dir, tx, ty))
		{
			if (tx<1 || ty<1)
				return false;
			this.tileX = (byte)tx;
			this.tileY = (byte)ty;
			// A move always switches to walking state 1, which changeState may refuse while
			// mounted.
			this.changeState(1, -1);
			// The facing changes only when hasChecked is true; refreshSprite then shows the new
			// facing's frame.
			if (hasChecked && this.team!=dir)
			{
				this.team = dir;
                this.refreshSprite();
			}
			return true;
		}
		else
			return false;
	}
	
	public short getSpeed()
	{
		return this.speed;
	}
	
	
	public void setSpeed(int speed)
	{
		this.speed = (short)speed;
	}
	
	/**
	 * Picks a key direction toward tile (tx,ty). The codes 10000 to 10003 are the diagonals:
	 * up-left, down-left, up-right, down-right. If the step fails, a non-attached unit, or the
	 * player with directMove, jumps straight to the tile. Otherwise the map is told the unit is
	 * blocked.
	 */
	public void moveTowards(int tx, int ty, boolean attach, int speed)
	{	
		short step = this.getSpeed();
		// speed -1 means use getSpeed; any other value overrides it for this call.
		if (speed!=-1)
        	step = (short)speed;
		this.moveDir = -1;
        int key;
        if (this.tileX<tx && this.tileY<ty)
        {
        	this.moveDir = 3;
        	key = 10003;
        }
        else if (this.tileX>tx && this.tileY>ty)
        {
        	this.moveDir = 2;
        	key = 10000;
        }
        else if (this.tileX>tx && this.tileY<ty)
        {
        	this.moveDir = 2;
        	key = 10001;
        }
        else if (this.tileX<tx && this.tileY>ty)
        {
        	this.moveDir = 3;
        	key = 10002;
        }
		else if (this.tileX==tx && this.tileY<ty)
        {
        	this.moveDir = 5;
            key = Resources.keyCodes[this.moveDir];
        }
        else if (this.tileX>tx && this.tileY==ty)
        {
        	this.moveDir = 2;
            key = Resources.keyCodes[this.moveDir];
        }
        else if (this.tileX==tx && this.tileY>ty)
        {
        	this.moveDir = 4;
            key = Resources.keyCodes[this.moveDir];
        }
        else if (this.tileX<tx && this.tileY==ty)
        {
        	this.moveDir = 3;
            key = Resources.keyCodes[this.moveDir];
        }
        else
        	return;
        if (this.moveDir>0 && !this.tryMove(key, attach, true, step, step))
        {
        	if (attach)
        	{
        		// A blocked owner-1 unit with directMove jumps to the tile; without it the map
        		// handles the blockage.
        		if (this.owner==1 && Hero.directMove)
        			this.setPosition(tx, ty);
        		else
        			GameMap.getInstance().onBlocked(this);
        	}
        	else
        		this.setPosition(tx, ty);
        }	
	}
	
	/**
	 * Plans a path to (x,y) and returns the steps left to walk, or 0 when there is nothing to
	 * walk; the mode argument is not read.
	 */
	public int sendBlock(byte x, byte y, byte mode)
	{
		if (tileX==x && tileY==y)
			return 0;
		boolean blocked = false;
		// A unit off the map is also blocked when the target tile is taken or it cannot act.
		if (!GameMap.getInstance().units.contains(this))
		{
			if (!GameMap.getInstance().isTileFree(x, y, 0, 0) || !this.canAct() || !this.canStart())
				blocked = true;
		}
		else if (!this.canStart())
			blocked = true;
		if (blocked)
		{
			// A blocked unit is put on the target tile directly and its walk ends.
			this.setPosition(x, y);
			this.stopMoving();
			// Owner 64 units are treated as Carrier; an idle passenger without bit 2 that is off
			// the map or cannot start is given an action tied to the carrier.
			if (this.owner==64)
			{
				Passenger child = ((Carrier)this).passenger;
				if (child!=null && (!GameMap.getInstance().units.contains(child) || !child.canStart()) && child.mode==0 && !child.hasFlag(2))
					child.setAction((Carrier)this);
			}
			return 0;
		}
		// If the current path already ends at the target, its length is returned without planning
		// again.
		if (this.path!=null && path.size()>1)
		{
			Tile tile = (Tile)this.path.lastElement();
			if (x==tile.x && y==tile.y)
				return this.path.size();
		}
		this.targetX = x;
		this.targetY = y;
		Tile source = new Tile(tileX,tileY);
		Tile dest = new Tile(targetX,targetY);
		// The last argument, 4096, is passed to the pathfinder with the unit's dir and the two end
		// tiles.
		this.path = Pathfinder.getInstance().findPath(this.dir, source, dest, 4096);
		if (this.path!=null && path.size()>1)
		{
			int range = this.getRequiredCount();
            if (range>0)
            {
            	//drop the steps that are already within range of the target
            	for (int j = this.path.size()-1; j>=0; j--)
	            {
	            	Tile last = (Tile)this.path.elementAt(j);
	            	// Example with range 2 and target (10,10): (10,10) and (9,10) are removed, and
	            	// (8,10) stops the loop since dx is 2.
	            	if (Math.abs(last.x-x)>=range || Math.abs(last.y-y)>=range)
	            		break;
	            	this.path.removeElementAt(j);
	            }
                // If trimming leaves only the current tile, an owner-1 unit is already in range
                // and acts on its target now.
                if (this.owner==1 && this.path.size()<=1)
                {
                	Battle.getInstance().handleEvent(this.actionTarget);
                	this.path = null;
                	return 0;
               }           
            }
            if (this.path.size()>1)
			{	
				// The first path tile is where the unit stands, so it is dropped before returning
				// the count.
				path.removeElementAt(0);
				return this.path.size();
			}
		}
		else
			this.clearPath();
		return 0;
	}
    
    protected void clearPath()
    {
        this.path = null;
    }
	
	public boolean followPath(int speed)
	{
        Tile p;
		if (this.path!=null)
		{
			if (this.path.size()>0)
			{
				p = (Tile)this.path.elementAt(0);
				// When the unit stands on the head tile it is popped; if that empties the path, p
				// stays the current tile, moveTowards does nothing, and the next call stops the
				// walk.
				if (this.tileX==p.x && this.tileY==p.y)
				{
					this.path.removeElementAt(0);
					if (this.path.size()>0)
					{
						p = (Tile)this.path.elementAt(0);
					}
				}
				// Only owner-1 units move attached.
				this.moveTowards(p.x, p.y, this.owner==1, speed);
				return true;
			}
			else
				this.stopMoving();
		}
		return false;
	}
    
    public void stopMoving()
    {
    	this.resetState();
        this.path=null;
    }
	
	public boolean cancelPath(boolean isDead)
	{
		if (this.path!=null)
		{
			this.path.removeAllElements();
			this.path = null;
        	// Only a walking unit is reset to idle; other states such as an attack are kept.
        	if (this.state==1)
        	{
				this.resetState();
        	}
			return true;
		}
		return false;
	}
	
	public boolean canMoveTo(MapUnit target)
	{
		if (target!=null)
			return tryMoveToTile(target.tileX, target.tileY, this.getRequiredCount());
		return true;
	}

	/**
	 * moves the unit one step towards a tile unless it is already within range
	 * @param tileX0 the x coordinate
	 * @param tileY0 the y coordinate
	 * @param attackRange the range for the attacker
	 * @return true if no further movement is needed
	 */
	public boolean tryMoveToTile(int tileX0, int tileY0, int attackRange)
	{
		if (GameMap.isInRange(this.tileX, this.tileY, tileX0, tileY0, attackRange))
			return true;
		if (this.path!=null && this.path.size()>0)
		{
			Tile mark = (Tile)this.path.lastElement();
			// A stored path that does not end in range of the new tile is thrown away so a new one
			// is planned.
			if (!GameMap.isInRange(mark.x, mark.y, tileX0, tileY0, attackRange))
			{
				this.path.removeAllElements();
				this.path = null;
			}
		}
		if (this.path==null)
		{
			this.sendBlock((byte)tileX0, (byte)tileY0, this.team);
		}
		// followPath returns false when there is no path, so a failed plan also reports that no
		// further movement is needed.
		return !this.followPath(-1);
	}
	
	
	/**
	 * Called repeatedly while a mode is set; each return before the end leaves the mode running
	 * for the next call, and every break ends it.
	 */
	public void executeAction()
	{
		switch (this.mode)
		{
		case 1:
		case 3:
			// A target that can no longer be pursued falls through to endAction.
			if (canPursue(this, this.actionTarget, false))
			{	
				if (!this.canMoveTo(this.actionTarget))
					return;
		        switch (this.mode)
		        {
		        case 1:
					// If the event handler switched the unit into another mode, returning keeps
					// endAction from wiping that new mode.
					if (Battle.getInstance().handleEvent(this.actionTarget) && this.mode!=1)
						return;
		            break;
                case 3:
                	// Mode 3 never ends here; it only turns the idle or walking unit to face its
                	// target.
                	if (this.state==0 || this.state==1)
						this.changeState(0, getFacingDirection(this, this.actionTarget));
                	return;
                default:
                	break;
		        }
			}
			break;
		case 4:	
        case 7:
			// Modes 4 and 7 walk to the exact tile given by arguments 0 and 1.
			if (this.tryMoveToTile(this.actionArgs[0].getValue(), this.actionArgs[1].getValue(), 0))
			{
				if (this.mode==4)
					EventDispatcher.getInstance().dispatch(2032, new ShortValue((short)0), new ShortValue((short)0), new IntValue(this.actionArgs[2].getValue()), 
							new ShortValue((short)0), new ByteValue((byte)0), new ByteValue((byte)102),new StringValue(""));
				this.speed = 2;
				break;
			}
			return;
		case 5:
			return;
		case 6:
			if (this.actionArgs!=null)
			{
				// Argument 0 counts the steps left: with 3, three calls each step once in
				// direction argument 1 by arguments 2 and 3, and the fourth finishes.
				if (this.actionArgs[0].getValue()>0)
				{
					this.actionArgs[0].setValue(this.actionArgs[0].getValue()-1);
					this.tryMoveDirection(this.actionArgs[1].getValue(), this.owner==1, true, this.actionArgs[2].getValue(), this.actionArgs[3].getValue());
					GameMap.getInstance().updateUnit(this, false);
                    if (this.owner==1)
                    {
						((Hero)this).onRecall(true);
                    }
					// Argument 5, when not -1, is the facing kept after each step.
					if (this.actionArgs[5].getValue()!=-1)
						this.changeState(0, this.actionArgs[5].getValue());
                    return;
				}
				// Once the steps run out, argument 4 is entered facing the target only when
				// nothing was queued to play and argument 5 is -1.
				if (!this.spawnNext() && this.actionArgs[5].getValue()==-1)
					this.changeState(this.actionArgs[4].getValue(), getFacingDirection(this, this.actionTarget));
			}
            break;
		default:
			break;
		}
		this.endAction(-1);
	}
	
	public void tick()
	{
		// Cooldown and regen run first, then effect queues, then state transitions.
		this.updateRegen();
		this.updateEffects();
		this.updateAi();
	}
	
	private void updateRegen()
	{
		// While a cooldown runs, regen is skipped.
		if (this.cooldown>0)
		{
			this.cooldown--;
			this.disableIfDue();
		}
		else if (this.owner!=8 && Config.regenPending)
		{
			if (!this.isDisabled(false))
			{
				int rate = this.getHealRate(), current;
				// Heals by the rate, and adjustHealth caps at the maximum: health 8 of 10 with
				// rate 5 asks for 13 and is stored as 10.
				if (rate>0 && (current=this.getHealth())<this.getMaxHealth())
					this.adjustHealth(0,current+rate, 0);
				rate = this.getBuffCount();
				if (rate>0 && (current=this.getMoves())<this.getMaxMoves())
					this.adjustMoves(0,current+rate);

			} 	
			// Config.regenPending is shared; the owner-1 unit clears it, so units ticked after it
			// get no regen until it is set again.
			if (this.owner==1)
				Config.regenPending = false;
		}
	}
	
	public void clearMoveQueue(boolean flag)
	{
		this.moveQueue.removeAllElements();
	}
	
	public void resetEffects()
	{
		this.messages.removeAllElements();
		this.effects.removeAllElements();
		this.animator.clear();
		this.moveQueue.removeAllElements();
		this.stageQueue.removeAllElements();
		// A mounted unit with no pending action to start goes back to idle.
		if (this.isMounted() && !this.dequeueAction())
			this.changeState(0, -1);
	}
	
	public void updateAi()
	{	
		if (!GameMap.getInstance().units.contains(this))
		{	
			// Units no longer on the map still advance their sprite.
			this.setCellsFromSprite(100);
		}
		if (this.isMounted())
		{
			// A mounted unit waits for its animation to finish, then plays the next queued move or
			// pending action.
			if (!this.isAnimating() && !this.spawnNext())
			{
				// With nothing left, bit 17 of getFlags chooses between idle and the base attack
				// state facing the queued target.
				if ((this.getFlags()&(1<<17))==0)
                {
			    	this.changeState(0, -1);
                }
				else
                {
					this.changeState(getBaseCavalryState(this.state), getFacingDirection(this, this.getQueuedTarget()));
                }
			}
		}
		else if (isCavalryState(this.state))
		{
			this.resolveAction();
		}
		else switch (this.state)
		{
		// State 3 becomes 4 if the unit is disabled, otherwise 2, once its animation ends; state 9
		// becomes 2.
		case 3:
			if (!this.isAnimating())
			{
				this.changeState(this.isDisabled(false)?4:2, -1);
			}
			break;
		case 9:
			if (!this.isAnimating())
			{
				this.changeState(2, -1);
			}
			break;
        default:
            break;
		}
	}
	
	public boolean isMounted()
	{
		// Examples: 1005 and 23 are mounted, 24 is not.
		return this.state/1000==1 || this.state>=21 && this.state<=61 && this.state%2==1;
	}
	
	public static boolean isCavalryState(int state)
	{
		return state>=20 && state<=60 && state%2==0;
	}
	
	private static int getBaseCavalryState(int state)
	{
		int index = state%1000;
		// Odd states 21 to 61, thousands dropped, map to the even one below: 1023 gives 22;
		// anything else gives 20.
		return index>=21 && index<=61 ? (index-1) : 20;
	}

	
	public int getDeployCost(int spriteId)
	{
        return -1;
	}
	
	public boolean spawnNext()
	{
		if (this.moveQueue.size()>0)
		{
			IntValue orderVal = (IntValue)this.moveQueue.elementAt(0);
			this.moveQueue.removeElement(orderVal);
			// changeState refuses an unchanged state and facing, so the sprite is restarted here
			// to replay it.
			if (this.state==orderVal.value%10000)
				this.sprite.play(1, true);
			// Example: 25003 gives state 3 and alpha 2.
			this.changeState(orderVal.value%10000, -1);
			this.sprite.setAlpha(orderVal.value/10000);
			return true;
		}
        if (this.dequeueAction())
            return true;
		return false;
	}
	
	public int getSpriteCount()
	{
		if (this.sprite != null)
			return this.sprite.getFrameCount();
		else
			return 0;
	}
	

	public boolean isAnimating()
	{
		if (this.sprite != null)
			return this.sprite.isPlaying();
		else
			return false;
	}
	

	public int getCostFor(int weaponKind)
	{
		return 3;
	}

	
	/**
	 * Draws a floating number. Styles 1/6 and 2/7 pick a frame set, and a blocking value shows as
	 * 999999. The pose comes from the style and the digit count, e.g. style 1
	 * with power 42 gives 0*6+1 = 1. The digits are then written right to left into frames 1 and
	 * up.
	 */
	public void addNumberEffect(int power, int style, int delay, boolean visible)
	{
        if (!visible)
            return;
		// The delay counter goes in before the sprite, so the number stays hidden until the
		// counter runs out.
		this.messages.addElement(new IntValue(1+(delay>0?delay:0)));
		Sprite number = Sprite.load(10000, 0);
		if (style==1 || style==6)
    	{
			if (Rules.isBlocking(power))
				power = 999999;
			else if (power>=0)
			{
				// A non-negative power in style 1 or 6 becomes style 3 or 8 with base frame 4000;
				// a negative one keeps its style.
				style = style/5*5+3;
				Sprite.setFrame(number, 0, 4000);
			}
    	}
    	else if (style==2 || style==7)
    	{
    		if (Rules.isBlocking(power))
    		{
    			power = 999999;
    			Sprite.setFrame(number, 0, 4003);
    		}
    		else
    			Sprite.setFrame(number, 0, power>=0?4001:4003);
    	}
		int pose = style;
        power = Math.abs(power);
    	if (pose<12)
    		pose = style/5*6+(String.valueOf(power).length()-1);
		number.setValue(pose, 0);
		number.play(1, true);
		if (pose<12)
		{
			String digits = String.valueOf(power);
			// Digit frames come from base (style % 5) * 1000: style 3 and power 42 put 3002 in
			// frame 1 and 3004 in frame 2.
			int base = (style%5)*1000;
			for (int i = digits.length()-1, j = 1; i >= 0; i--, j++)
			{
				Sprite.setFrame(number, j, base+Integer.parseInt(digits.charAt(i)+""));
			}
		}
		this.messages.addElement(number);
	}
    
    public void addTextEffect(String text, int delay, boolean visible)
    {
        // Owner-1 units show text even when visible is false.
        if (!visible && this.owner!=1)
            return;
        this.messages.addElement(new IntValue(1+(delay>0?delay:0)));
        // The second entry counts the message's age: updateQueue drops it once the count passes
        // 20, and drawQueue raises it 2 pixels per count.
        this.messages.addElement(new Value[]{new StringValue(text), new IntValue(0)});
    }
	
	public void addBattleEffect(int imgType, int numType, MapUnit source, MapUnit target, int delay)
	{
		Sprite imgSprite = makeEffectSprite(imgType, source, target);
		Sprite numSprite = null;
		if (imgSprite!=null)
		{
			// The number sprite id is numType/100, and numType % 100 becomes the track speed.
			numSprite = makeEffectSprite(numType/100, source, target);
			if (numSprite!=null)
			{
				int x = GameMap.getInstance().screenX(source.pixelX), 
				y = GameMap.getInstance().screenY(source.pixelY)-GameMap.getInstance().heightAt(source.tileX, source.tileY);
				// The track starts at the source's screen position, and drawQueue moves it toward
				// this unit's drawing position.
				numSprite.trackId = this.animator.nextId()+10;
				int[] track = new int[]{x, y, numSprite.trackId, numType%100, 0};
				this.animator.put(numSprite.trackId, track);
			}
			
			// Nothing is queued unless the image sprite loaded; the entries are a delay counter,
			// the image and then the number.
			this.effects.addElement(new IntValue(delay+1));
			imgSprite.play(1, true);
			this.effects.addElement(imgSprite);
			if (numSprite!=null)
			{
				numSprite.play(1, true);
				this.effects.addElement(numSprite);
			}
		}
	}
	
	/**
	 * baseId below 10000 means no sprite. Otherwise it packs profile*10000 + pose*10 + flag. When
	 * flag is 1, the pose is offset by the facing direction from source to target: +1 for 1 and 3,
	 * +2 for 2.
	 */
	public static Sprite makeEffectSprite(int baseId, MapUnit source, MapUnit target)
	{
		if (baseId<10000)
			return null;
		Sprite sprite = Sprite.load(baseId/10000*10000, 0);
		if (sprite!=null)
		{
			// Example: 120031 loads 120000 with index 3 and flag 1; facing 2 then gives index 5.
			int index = (baseId%10000)/10;
			if (baseId%10==1)
			{
				switch (getFacingDirection(source, target))
				{
				case 1:
					index++;
					sprite.play(2, true);
					break;
				case 2:
					index += 2;
					break;
				case 3: 
					index++;
					break;
				default:
					break;
				}
			}
			sprite.setValue(index, 0);
		}
		return sprite;
	}
	
	public void updateEffects()
	{
		// Each tick advances effects, messages and the staged numbers.
		updateQueue(this.effects);
		updateQueue(this.messages);
		advanceQueue();
	}
	
	private void updateQueue(Vector items)
	{
		IntValue intVal;
		Sprite s;
		int i = 0;
		while (i < items.size())
		{	
			if ((items.elementAt(i)) instanceof IntValue)
			{
				intVal = (IntValue)items.elementAt(i);
				// A spent counter is removed without advancing i, which makes the entry after it
				// visible.
				if (intVal.value<=0)
					items.removeElement(intVal);
				else
				{
					intVal.value--;
					i++;
				}
			}
			else if ((items.elementAt(i)) instanceof Sprite)
			{
				s = (Sprite)items.elementAt(i);
				s.update(100);
				if (!s.isPlaying())
				{
					int[] track = (int[])animator.get(s.trackId);
					if (track!=null)
					{
						if (track[4]==0)
						{
							s.play(1, true);
							// It replays, and its track is looked at again on the next tick: only
							// drawing moves the track to its arrival.
							i++;
							continue;
						}
						// An arrived track and its sprite are removed together.
						animator.remove(s.trackId);
						items.removeElement(s);
						continue;
					}
					// A finished sprite with no track is removed.
					items.removeElement(s);
					continue;
				}
			}
			else//message
			{
				Value[] holder = (Value[])items.elementAt(i);
				intVal = (IntValue)holder[1];
				// A message is removed once its age counter has reached 20.
				if (intVal.value++>=20)
				{
					items.removeElement(holder);
					continue;
				}
			}
			i++;
		}
	}
	
	private int[] stepTowards(int[] track, int dx, int dy)
	{
		// Moves x and y each by the speed in track[3] toward (dx,dy) without overshooting: x 100,
		// target 70, speed 20 gives 80, then 70.
		if (track[0]>dx)
		{
			track[0]-=track[3];
			if (track[0]<=dx)
				track[0]=dx;
		}
		else
		{
			track[0]+=track[3];
			if (track[0]>=dx)
				track[0]=dx;
		}
		
		if (track[1]>dy)
		{
			track[1]-=track[3];
			if (track[1]<=dy)
				track[1]=dy;
		}
		else
		{
			track[1]+=track[3];
			if (track[1]>=dy)
				track[1]=dy;
		}
		// track[4] becomes 1 only when both axes arrive, and updateQueue then removes the sprite.
		if (track[0]==dx&&track[1]==dy)
		{
			track[4]=1;
		}
		else
			track[4]=0;
		return track;
	}
	
	public void drawAll(Graphics g, int x, int y, int tileSize)
	{
		// Draw order: overlays, effects at the unit, the pending action's sprite, messages offset
		// by (5,-25), then the staged numbers 30 pixels up.
		y = getDrawY(y);
		this.drawOverlays(g, x, y);
		drawQueue(g, x, y, this.effects, true);
		Sprite s = getQueuedSprite();
		if (s!=null)
		{
			// The queued sprite is advanced each time it is drawn, since updateQueue does not hold
			// it.
			s.draw(x,y,g);
			s.update(100);
		}
		drawQueue(g, x+5, y-25, this.messages, false);
		drawHud(g,x,y-30);
	}
    
    protected int getDrawY(int y)
    {
    	return y;
    }
		
	private void drawQueue(Graphics g, int dx, int dy, Vector items, boolean inPlace)
	{
		int[] track;
		Sprite s;
		int labelCount = 0;
		int lastHandled = -1;
		int acc = 0;
		for (int i = 0; i < items.size(); i++)
		{
			//a positive delay counter hides the entry that follows it
			if (!((items.elementAt(i))instanceof IntValue) || ((IntValue)(items.elementAt(i++))).getValue()<=0)
			{
				if ((items.elementAt(i))instanceof Sprite)
				{
					s = (Sprite)items.elementAt(i);
					track = (int[])animator.get(s.trackId);
					if (track!=null)
					{
						// dx and dy are overwritten with the track position, so later entries in
						// this pass are drawn from there.
						dx = stepTowards(track, dx, dy)[0];
						dy=track[1];
					}
					if (!inPlace)
					{
						// Consecutive sprites with the same base id fan out: the second goes 10 px
						// left and 5 down, the third 10 right and 10 down, the fourth 20 left and
						// 15 down.
						if (lastHandled==s.getBaseId())
							acc++;
						else
						{
							lastHandled = s.getBaseId();
							acc=0;
						}
						if (acc==0)
							s.draw(dx, dy, g);
						else
							s.draw(dx+((acc%2==0)?1:-1)*((acc+1)>>1)*10, dy+acc*5, g);
					}
					else
						s.draw(dx,dy,g);	
				}
				else
				{
                    Value[] item = (Value[])items.elementAt(i);
                    // Each earlier label in the pass pushes this one 20 pixels higher.
                    DrawUtil.drawText(g, item[0].toString(), dx, dy-((IntValue)item[1]).value*2-Resources.fontHeight-20*labelCount, Resources.textColors[0], Resources.textColors[1]);
					labelCount++;
				}
				
			}
		}
	}
    
    public void pushNumber(Value[] values)
    {
    	if (values!=null)
    	{
	        Sprite numberEffect = Sprite.load(10000, 0);
	        numberEffect.setValue(17, 0);
	        // The second-to-last value is the amount shown at first.
	        String digits = String.valueOf(values[values.length-2].getValue());
	        int j=0;
	        // Digits are written left to right into slots 6 down to 1, and unused slots are set to
	        // 0: 42 fills slot 6 with 1004, slot 5 with 1002 and slots 4 to 1 with 0.
	        for (int k = 6; k > 0; k--)
	        {
	            int frame;
	        	if (j < digits.length())
	                frame = 1000 + Integer.parseInt(digits.charAt(j) + "");
	        	else
	        		frame = 0;
	        	Sprite.setFrame(numberEffect, k, frame);
	            j++;
	        }
	        this.stageQueue.addElement(values);
	        this.stageQueue.addElement(numberEffect);
    	}
    }
	
	/**
	 * Each head array holds a countdown first, then more values, the amount second-to-last and an
	 * IntValue running total last.
	 */
	private void advanceQueue()
	{
		int i = 0;
		while (i < stageQueue.size())
		{
			if (stageQueue.elementAt(i) instanceof Value[])
			{
				Value[] eitems = (Value[])stageQueue.elementAt(i);
				if (eitems[0].getValue()<=0)
				{
                    ((IntValue)eitems[eitems.length-1]).value += eitems[eitems.length-2].getValue();
	                Sprite s = (Sprite)stageQueue.elementAt(i+1);
                    String digits = String.valueOf(eitems[eitems.length-1].getValue());
                    if (digits.length()>=7)
                    	digits = "999999";
                    int j=0;
                    for (int k = 6; j < digits.length(); j++, k--)
                    {
                    	int  frame = 1000 + Integer.parseInt(digits.charAt(j) + "");
                    	Sprite.setFrame(s, k, frame);
                    }
                    // An array of three or fewer values becomes a linger timer of 9 ticks; a
                    // longer one drops its first value so the next becomes the countdown: [0, 5,
                    // 10, 0] turns into [5, 10, 10].
                    if (eitems.length<=3)
                    	stageQueue.setElementAt(new IntValue(9), i);
                    else
	                    {
	                    	Value[] remaining = new Value[eitems.length-1];
	                    	System.arraycopy(eitems, 1, remaining, 0, remaining.length);
	                        stageQueue.setElementAt(remaining, i);
	                    }
				}
				else
                    eitems[0].setValue(eitems[0].getValue()-1);
			}
			else if ((stageQueue.elementAt(i)) instanceof IntValue)
			{
				IntValue intVal = (IntValue)stageQueue.elementAt(i);
				if (intVal.value<=0)
				{
					// An expired timer and the sprite after it are removed together, keeping the
					// pairs aligned.
					stageQueue.removeElementAt(i);
					stageQueue.removeElementAt(i);
					continue;
				}
				intVal.value--;
			}
			else if ((stageQueue.elementAt(i)) instanceof Sprite)
			{
                i++;
                continue;
			}
            // Skips over the head and its sprite.
            i+=2;
		}
	}
	
	private void drawHud(Graphics g, int dx, int dy)
	{
		Sprite s;
		for (int i = 0; i < stageQueue.size(); i+=2)
		{
			// Pairs whose head array starts with a ByteValue are not drawn; each drawn pair sits
			// 30 pixels above the one before it.
			if ( !((stageQueue.elementAt(i)) instanceof Value[])
					||  !(((Value[])stageQueue.elementAt(i))[0] instanceof ByteValue))
			{
				s = (Sprite)stageQueue.elementAt(i+1);
                s.draw(dx, dy-i/2*30, g);
			}
		}
	}

    private void drawOverlays(Graphics g, int dx, int dy)
    {
        Object[] items;
	    // Drawn from last to first, each present sprite advanced after drawing.
	    for (int i = overlays.size()-1; i >= 0; i--)
	    {
        	items = (Object[])overlays.elementAt(i);
        	if (items[7]!=null)
        	{
                ((Sprite)items[7]).draw(dx, dy, g);
        		((Sprite)items[7]).update(100);
        	}
	    }
    }


    public void onMoveEnd(boolean CHECK_CM_GLOBAL)
    {
    }
	
	public void setFlag(int status, boolean flag)
	{
		// status is a bit mask, so several bits can be set or cleared at once.
		if (flag)
			this.flags |= status;
		else
			this.flags &= ~status;
	}

	public boolean hasFlag(int ability)
	{
		return (this.flags&ability)!=0;
	}
	
	public boolean canAct()
	{
		// False only when bit 128 is set and the unit is inactive.
		if (this.hasFlag(128) && this.getActive()==0)
			return false;
		return true;
	}
	
	protected boolean canStart()
	{
		return true;
	}
	
	public void onSignal(int type, int value)
	{
	}

	public boolean queueAction(MapUnit attacker, int action, int repeatFor, int finalImage, Value[] requiredData)
	{
		if (this.pendingQueue.size() > 0)
		{
            // Queuing the action code already queued is refused and keeps the existing entry.
            if ( ((IntValue)pendingQueue.elementAt(0)).getValue() ==action )
                return false;
			// Replacing an action whose attack state is playing sends the unit back to idle,
			// unless it is an owner-1 unit in mode 5.
			if (isCavalryState(this.state) && this.state==((IntValue)pendingQueue.elementAt(1)).getValue() && (this.owner!=1 || this.mode!=5))
			{
				this.changeState(0, -1);
				if (this.owner==1)
					Rules.setActive(null);
			}
			this.pendingQueue.removeAllElements();
		}
		// A disabled attacker is refused, but only after any old queue was cleared.
		if (attacker!=null && attacker.isDisabled(false))
			return false;
		this.pendingQueue.addElement(new IntValue(action));
		// The second value is the state dequeueAction later enters.
		this.pendingQueue.addElement(new IntValue(repeatFor));
		this.pendingQueue.addElement(attacker);
		this.pendingQueue.addElement(makeEffectSprite(finalImage, this, attacker));
		this.pendingQueue.addElement(requiredData);
		// In mode 5 the action is queued but false is returned.
		if (this.mode==5)
			return false;
		return true;
	}


	public boolean dequeueAction() 
	{
		if (this.pendingQueue.size() > 0)
		{	
			// Starts the queued state facing the attacker but keeps the entry, so getQueuedSprite
			// and getQueuedTarget still see it; a disabled attacker clears the queue.
			MapUnit target = (MapUnit)this.pendingQueue.elementAt(2);
			if (target!=null && target.isDisabled(false))
			{
				this.pendingQueue.removeAllElements();
				return false;
			}
			this.changeState(((IntValue)this.pendingQueue.elementAt(1)).getValue(), getFacingDirection(this, target));
			return true;
		}
		return false;
	}
	
    protected boolean resolveAction()
    {
        MapUnit target = this.getQueuedTarget();
        if (target!=null && (!target.isRegistered() || target.isDisabled(false)))
        {
        	// lastTurn was just set by getQueuedTarget: 2 when the queue held an entry, which
        	// drops the queue.
        	if (lastTurn == 1 || lastTurn == 2)
        	{
                if (this.owner==1)
                	Rules.setActive(null);
        		if (lastTurn == 1)
        			this.endAction(5);
        		else
    				this.pendingQueue.removeAllElements();
        	}
            this.changeState(0, -1);
            return false;
        }
        // A live target only turns the unit, since the same state with a new facing only swaps the
        // pose.
        this.changeState(this.state, getFacingDirection(this, target));
        return true;
    }
	
	public boolean cancelQueued(int code)
	{
		// Code 0 cancels whatever is queued; any other code must match the queued action.
		if (this.pendingQueue.size() > 0 && (code==0||code==((IntValue)pendingQueue.elementAt(0)).getValue()))
		{
			if (isCavalryState(this.state) && this.state==((IntValue)pendingQueue.elementAt(1)).getValue() && (this.owner!=1 || this.mode!=5))
			{
				this.changeState(0, -1);
				if (this.owner==1 && this.mode!=5)
					Rules.setActive(null);
			}
			this.pendingQueue.removeAllElements();
			return true;
		}
		return false;
	}
    
    protected MapUnit getQueuedTarget()
    {
        if (this.pendingQueue.size() > 0)
        {
            // Records in the shared lastTurn whether a queued target existed, which resolveAction
            // reads right after.
            lastTurn = 2;
            return (MapUnit)this.pendingQueue.elementAt(2);
        }
        lastTurn = 3;
        return null;
    }
    
    public int getQueuedCode()
    {
        if (this.pendingQueue.size() > 0)
        {
            return ((IntValue)this.pendingQueue.elementAt(0)).getValue();
        }
        return -1;
    }
    
    public Value[] getQueuedArgs()
    {
        if (this.pendingQueue.size() > 0)
        {
            return (Value[])(this.pendingQueue.elementAt(4));
        }
        return null;
    }
    
    public MapUnit getQueuedUnit()
    {
        if (this.pendingQueue.size() > 0)
        {
            return (MapUnit)this.pendingQueue.elementAt(2);
        }
        return null;
    }
	
	public Sprite getQueuedSprite()
    {
        if (this.pendingQueue.size() > 0)
        {
            return (Sprite)this.pendingQueue.elementAt(3);
        }
        return null;
    }
	
	public void placeSprite(int slot, int frameId)
	{
		// Does nothing for a unit without a sprite.
		if (this.sprite!=null)
			placeSpriteAt(this.sprite, slot, frameId);
	}
	
	public static void placeSpriteAt(Sprite sprite, int slot, int frameId)
	{
		Sprite.setFrame(sprite, slot, frameId);
	}
    
}

/*
 * Loads game content from an XML string: sprites and their animations go straight to the GameUI,
 * while weapons, loot, attackers, effects, talents and stages become template objects kept in maps
 * and a list. parseXml walks each top-level "root" element and passes each child, by element name,
 * to a loader. Attackers and loot at root level are registered as global templates. Copies nested
 * inside levels or attackers must name an already registered global by id and inherit every
 * attribute they omit, so globals have to appear earlier in document order. A stage's level with
 * id "template" likewise fills gaps in the levels that follow it.
 */
package net.garvavex.zombieDefense.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvavex.monoHelper.XmlDocument;
import net.garvavex.monoHelper.XmlNode;
import net.garvavex.zombieDefense.businessLogic.Pair;
import net.garvavex.zombieDefense.ui.AnimationType;
import net.garvavex.zombieDefense.ui.GameUI;

/**
 * State persists across parseXml calls: a second call adds to the same maps and list, a repeated
 * map id replaces the earlier entry, and a repeated stage id adds a second stage to the list.
 */
public class ContentManager {

	/**
	 * Element names are matched with equals, so they are case-sensitive.
	 */
	private final static String LEVEL_NODE = "level";
	private final static String STAGE_NODE = "stage";
	private final static String WEAPON_NODE = "weapon";
	private final static String LOOT_NODE = "loot";
	private final static String SPRITE_NODE = "sprite";
	private final static String ANIMATION_NODE = "animation";
	private final static String ATTACKER_NODE = "attacker";
	private final static String SHELF_NODE = "shelf";
	private final static String EFFECT_NODE = "effect";
	private final static String TALENT_NODE = "talent";
	/**
	 * Receives every log message and every sprite and animation registration, so it must be
	 * non-null before any method here runs.
	 */
	private final GameUI m_gameUi;

	private final Map<String, WeaponTemplate> m_weaponTemplates;
	private final Map<String, LootTemplate> m_lootTemplates;
	/**
	 * Keyed by id and filled only by root-level attackers; nested attackers look up their base
	 * template here.
	 */
	private final Map<String, AttackerTemplate> m_attackerTemplates;
	private final Map<String, EffectTemplate> m_effectTemplates;
	private final Map<String, TalentTemplate> m_talentTemplates;
	/**
	 * Keeps stages in document order; getStage scans it linearly and returns the first stage whose
	 * id matches.
	 */
	private final List<StageTemplate> m_stageTemplates;

	/**
	 * Maps the animation "type" attribute to AnimationType constants; "damage" maps to
	 * TAKE_DAMAGE, and loadSprite skips any other unlisted text.
	 */
	private static final Map<String, Integer> s_animationTypes = new HashMap<String, Integer>();

	static {
		s_animationTypes.put("idle", AnimationType.IDLE);
		s_animationTypes.put("dead", AnimationType.DEAD);
		s_animationTypes.put("kill", AnimationType.KILL);
		s_animationTypes.put("walk", AnimationType.WALK);
		s_animationTypes.put("attack", AnimationType.ATTACK);
		s_animationTypes.put("take", AnimationType.TAKE);
		s_animationTypes.put("damage", AnimationType.TAKE_DAMAGE);
		s_animationTypes.put("spawn", AnimationType.SPAWN);
		s_animationTypes.put("despawn", AnimationType.DESPAWN);
	}

	public ContentManager(GameUI gameUI) {
		m_weaponTemplates = new HashMap<String, WeaponTemplate>();
		m_lootTemplates = new HashMap<String, LootTemplate>();
		m_attackerTemplates = new HashMap<String, AttackerTemplate>();
		m_effectTemplates = new HashMap<String, EffectTemplate>();
		m_talentTemplates = new HashMap<String, TalentTemplate>();
		m_stageTemplates = new ArrayList<StageTemplate>();
		m_gameUi = gameUI;
	}

	/**
	 * Returns the live list rather than a copy, so callers that change it change the manager's
	 * content.
	 */
	public List<StageTemplate> getStages() {
		return m_stageTemplates;
	}

	/**
	 * A live view of the weapon map's values, in HashMap order rather than document order.
	 */
	public Collection<WeaponTemplate> getWeapons() {
		return m_weaponTemplates.values();
	}

	public Map<String, TalentTemplate> getTalents() {
		return m_talentTemplates;
	}

	/**
	 * An unknown id, including null since loaders never store a null id, is logged and yields null
	 * rather than throwing.
	 */
	public TalentTemplate getTalent(String id) {
		if (!m_talentTemplates.containsKey(id)) {
			m_gameUi.logMessage("Asked to retrieve invalid talent " + id);
			return null;
		}

		return m_talentTemplates.get(id);
	}

	public LootTemplate getLoot(String id) {
		if (!m_lootTemplates.containsKey(id)) {
			m_gameUi.logMessage("Asked to retrieve invalid loot " + id);
			return null;
		}

		return m_lootTemplates.get(id);
	}

	public WeaponTemplate getWeapon(String id) {
		if (!m_weaponTemplates.containsKey(id)) {
			m_gameUi.logMessage("Asked to retrieve invalid weapon " + id);
			return null;
		}

		return m_weaponTemplates.get(id);
	}

	public EffectTemplate getEffect(String id) {
		if (!m_effectTemplates.containsKey(id)) {
			m_gameUi.logMessage("Asked to retrieve invalid effect " + id);
			return null;
		}

		return m_effectTemplates.get(id);
	}

	/**
	 * Ids are compared with equals on the stored stage, so a null argument simply matches nothing
	 * and is logged.
	 */
	public StageTemplate getStage(String id) {
		for (StageTemplate stage : m_stageTemplates) {
			if (stage.getId().equals(id)) {
				return stage;
			}
		}

		m_gameUi.logMessage("Asked to retrieve invalid stage " + id);
		return null;
	}

	/**
	 * Any exception, including a NumberFormatException from a malformed numeric attribute, aborts
	 * the rest of the load and returns false. Templates registered before the failure stay in
	 * place.
	 */
	public boolean parseXml(String content) {
		try {

			XmlDocument document = new XmlDocument();
			document.loadXml(content);

			// Only top-level elements named "root" are read; several root elements are processed
			// one after another.
			for (XmlNode root : document.childNodes()) {
				if (!root.name().equals("root"))
					continue;

				for (XmlNode childNode : root.childNodes()) {
					// Children are handled in document order and unknown element names are
					// ignored. Order matters because nested attackers and loot resolve against
					// globals that have already been loaded.
					if (childNode.name().equals(SPRITE_NODE))
						loadSprite(childNode);
					else if (childNode.name().equals(WEAPON_NODE))
						loadWeapon(childNode);
					else if (childNode.name().equals(ATTACKER_NODE))
						loadAttacker(childNode, true);
					else if (childNode.name().equals(LOOT_NODE))
						loadLoot(childNode, true);
					else if (childNode.name().equals(STAGE_NODE))
						loadStage(childNode);
					else if (childNode.name().equals(EFFECT_NODE))
						loadEffect(childNode);
					else if (childNode.name().equals(TALENT_NODE))
						loadTalent(childNode);
				}
			}
			// Counts stages from every call so far, so success means at least one stage exists,
			// not that this document added one.
			return m_stageTemplates.size() > 0;

		} catch (Exception ex) {
			m_gameUi.logMessage("Exception loading xml content: " + ex);
			return false;
		}
	}

	/**
	 * Registers the sprite with the GameUI first, then each valid animation child under the same
	 * id. A sprite without an id is dropped with its animations.
	 */
	private void loadSprite(XmlNode spriteNode) {
		String id = getAttribute(spriteNode, "id", null);
		if (id == null) {
			m_gameUi.logMessage("Attribute 'id' not found for sprite!");
			return;
		}

		// Parsed from a string default rather than through getFloatAttribute; an absent attribute
		// gives 1.0.
		float scale = Float.parseFloat(getAttribute(spriteNode, "scale", "1.0"));
		m_gameUi.logMessage("Registering sprite " + id);
		float collisionX = getFloatAttribute(spriteNode, "collisionx", 0.5f);
		float collisionY = getFloatAttribute(spriteNode, "collisiony", 0.5f);
		getIntAttribute(spriteNode, "load", 1);
		// Sprites without a group attribute form a group of their own, named by their id.
		String group = getAttribute(spriteNode, "group", id);
		int detail = getIntAttribute(spriteNode, "detail", 0);
		
		m_gameUi.registerSpriteTemplate(id, scale, collisionX, collisionY, group, detail);

		// Children other than animation are ignored. An animation missing its type or resourceId,
		// or with an unknown type, is logged and skipped while the remaining animations still
		// register.
		for (XmlNode childNode : spriteNode.childNodes()) {
			if (childNode.name().equals(ANIMATION_NODE)) {
				String type = getAttribute(childNode, "type", null);
				if (type == null) {
					m_gameUi.logMessage("No animation type for sprite " + id);
					continue;
				}

				if (!s_animationTypes.containsKey(type)) {
					m_gameUi.logMessage("Unknown animation type " + type + " for sprite " + id);
					continue;
				}

				int animationType = s_animationTypes.get(type);

				String resourceId = getAttribute(childNode, "resourceId", null);

				if (resourceId == null) {
					m_gameUi.logMessage("No resource type for sprite " + id + ", animation " + type);
					continue;
				}

				// Frame count defaults to 1 and speed and pivot to 0, so a minimal animation needs
				// only type and resourceId.
				int length = getIntAttribute(childNode, "frames", 1);
				float speed = getFloatAttribute(childNode, "speed", 0.0f);
				float pivotX = getFloatAttribute(childNode, "pivotx", 0.0f);
				float pivotY = getFloatAttribute(childNode, "pivoty", 0.0f);

				m_gameUi.logMessage("Registering animation " + animationType + ", resourceId " + resourceId);
				m_gameUi.registerSpriteAnimation(id, animationType, resourceId, length, speed, pivotX, pivotY);
			}
		}
	}

	/**
	 * id, spriteId and iconId are all required; if any is missing the weapon is logged and not
	 * registered.
	 */
	private void loadWeapon(XmlNode weaponNode) {

		// read the weapon details
		String weaponId = getAttribute(weaponNode, "id", null);
		if (weaponId == null) {
			m_gameUi.logMessage("Attribute 'id' not found for weapon!");
			return;
		}

		String spriteId = getAttribute(weaponNode, "spriteId", null);
		if (spriteId == null) {
			m_gameUi.logMessage("Attribute 'spriteId' not found for weapon " + weaponId);
			return;
		}

		String iconId = getAttribute(weaponNode, "iconId", null);
		if (iconId == null) {
			m_gameUi.logMessage("Attribute 'iconId' not found for weapon " + weaponId);
			return;
		}

		// The display name falls back to the weapon id.
		String displayName = getAttribute(weaponNode, "name", weaponId);
		// The "speed" attribute is stored as the attack delay, 1000 by default. Because minSpeed
		// defaults to it, a weapon with speed="500" and no minSpeed gets 500 for both.
		float delay = getFloatAttribute(weaponNode, "speed", 1000.0f);
		// The minimum delay that attack-speed talents can bring the weapon down to, the delay itself by default.
		float minSpeed = getFloatAttribute(weaponNode, "minSpeed", delay);

		int minDamage = getIntAttribute(weaponNode, "minDamage", 0);
		int maxDamage = getIntAttribute(weaponNode, "maxDamage", 1);
		int shotCount = getIntAttribute(weaponNode, "shots", 1);
		int basePrice = getIntAttribute(weaponNode, "price", 0);
		int baseKills = getIntAttribute(weaponNode, "kills", 0);
		int category = getIntAttribute(weaponNode, "category", 0);
		// Enabled only when the value is exactly 1. enabled="2" disables the weapon, and
		// non-numeric text throws and aborts the load.
		boolean enabled = getIntAttribute(weaponNode, "enabled", 1) == 1;
		String shellName = getAttribute(weaponNode, "shell", null);
		float shellx = getFloatAttribute(weaponNode, "shellx", 0.0f);
		float shelly = getFloatAttribute(weaponNode, "shelly", 0.0f);
		String splashEffect = getAttribute(weaponNode, "splash", null);
		float splashx = getFloatAttribute(weaponNode, "splashx", 0.0f);
		float splashy = getFloatAttribute(weaponNode, "splashy", 0.0f);
		String bullet = getAttribute(weaponNode, "bullet", null);

		String soundEffect = getAttribute(weaponNode, "sound", null);
		// Any positive value turns charging on; 0 and negative values leave it off.
		int charging = getIntAttribute(weaponNode, "charging", 0);
		float critChance = getFloatAttribute(weaponNode, "crit", 0.2f);
		float maxDistance = getFloatAttribute(weaponNode, "distance", 10.0f);
		float impactForce = getFloatAttribute(weaponNode, "push", 0.5f);
		String spellId = getAttribute(weaponNode, "spellId", null);
		String playerSprite = getAttribute(weaponNode, "playerId", null);

		m_gameUi.logMessage("Registering weapon " + weaponId);

		// A later weapon with the same id replaces this one in the map.
		m_weaponTemplates.put(weaponId, new WeaponTemplate(weaponId, iconId, spriteId, displayName, delay,
				minDamage, maxDamage, shotCount,
				basePrice, baseKills, category, soundEffect, shellName, shellx, shelly, splashEffect, splashx, splashy, bullet,
				charging > 0, maxDistance, impactForce, critChance,
				spellId, playerSprite, minSpeed, enabled));
	}

	/**
	 * Requires id, spriteId and a non-zero type; otherwise the effect is logged and skipped.
	 */
	private void loadEffect(XmlNode effectNode) {

		// read the effect details
		String effectId = getAttribute(effectNode, "id", null);
		if (effectId == null) {
			m_gameUi.logMessage("Attribute 'id' not found for effect!");
			return;
		}

		String spriteId = getAttribute(effectNode, "spriteId", null);
		if (spriteId == null) {
			m_gameUi.logMessage("Attribute 'spriteId' not found for effect " + effectId);
			return;
		}
		
		// Zero doubles as "missing", so an explicit type="0" is rejected the same way as an absent
		// attribute.
		int type = getIntAttribute(effectNode, "type", 0);
		if (type == 0) {
			m_gameUi.logMessage("Attribute 'type' not found for effect " + effectId);
			return;
		}

		float speed = getFloatAttribute(effectNode, "speed", 0.0f);
		float duration = getFloatAttribute(effectNode, "duration", 0.0f);
		float fadeDuration = getFloatAttribute(effectNode, "fade", 0.0f);
		// Alive tracking is on only for exactly 1.
		int trackAlive = getIntAttribute(effectNode, "alive", 0);

		m_gameUi.logMessage("Registering effect " + effectId);

		m_effectTemplates.put(effectId, new EffectTemplate(effectId, spriteId, type, duration, speed, fadeDuration, trackAlive == 1));
	}

	/**
	 * Requires id, iconId and target as well as non-zero type, tier and category; a talent missing
	 * any of them is not registered.
	 */
	private void loadTalent(XmlNode talentNode) {
		String talentId = getAttribute(talentNode, "id", null);
		if (talentId == null) {
			m_gameUi.logMessage("Attribute 'id' not found for talent!");
			return;
		}

		String iconId = getAttribute(talentNode, "iconId", null);
		if (iconId == null) {
			m_gameUi.logMessage("Attribute 'iconId' not found for talent " + talentId);
			return;
		}
		
		String target = getAttribute(talentNode, "target", null);
		if (target == null) {
			m_gameUi.logMessage("Attribute 'target' not found for talent " + talentId);
			return;
		}
		
		// Type, tier and category treat 0 as missing, so none can be 0 for a talent.
		int type = getIntAttribute(talentNode, "type", 0);
		if (type == 0) {
			m_gameUi.logMessage("Attribute 'type' not found for talent " + talentId);
			return;
		}
		
		int tier = getIntAttribute(talentNode, "tier", 0);
		if (tier == 0) {
			m_gameUi.logMessage("Attribute 'tier' not found for talent " + talentId);
			return;
		}		

		int category = getIntAttribute(talentNode, "category", 0);
		if (category == 0) {
			m_gameUi.logMessage("Attribute 'category' not found for talent " + talentId);
			return;
		}

		int value = getIntAttribute(talentNode, "value", 0);
		int start = getIntAttribute(talentNode, "start", 0);
		// The "points" attribute gives the maximum points and defaults to 20.
		int max = getIntAttribute(talentNode, "points", 20);
		String requirement = getAttribute(talentNode, "req", null);
		String secondRequirement = getAttribute(talentNode, "secondReq", null);
		float col = getFloatAttribute(talentNode, "column", 0.0f);
		float row = getFloatAttribute(talentNode, "row", 0.0f);

		// The price is a comma-separated list of integers, for example "5,10,20" gives {5, 10,
		// 20}, and an absent price gives {0, 1}. A space after a comma makes Integer.parseInt
		// throw, which aborts the whole parseXml call.
		String priceText = getAttribute(talentNode, "price", "0,1");
		String[] priceComponents = priceText.split(",");
		int[] priceSteps = new int[priceComponents.length];
		for (int i = 0; i < priceSteps.length; ++i) {
			priceSteps[i] = Integer.parseInt(priceComponents[i]);
		}

		// The description is the element's text, trimmed of surrounding whitespace.
		String description = talentNode.innerText().trim();

		m_gameUi.logMessage("Registering talent " + talentId);

		m_talentTemplates.put(talentId, new TalentTemplate(talentId, iconId,
				type, tier, target, 
				start, 
				value, 
				category, 
				max, requirement, secondRequirement, col, row, priceSteps, description));
	}

	/**
	 * Builds the stage and loads its levels in order, then registers it even if no level loaded.
	 */
	private void loadStage(XmlNode stageNode) {
		final StageTemplate stageTemplate;
		String id = getAttribute(stageNode, "id", null);
		if (id == null) {
			m_gameUi.logMessage("Attribute 'id' not found for stage!");
			return;
		}
		
		// Icon attributes are optional and pass null when absent.
		String levelIcon = getAttribute(stageNode, "levelIcon", null);
		String levelIconLock = getAttribute(stageNode, "levelIconLock", null);
		String stageIcon = getAttribute(stageNode, "stageIcon", null);
		String stageIconLock = getAttribute(stageNode, "stageIconLock", null);

		stageTemplate = new StageTemplate(id, stageIcon, stageIconLock, levelIcon, levelIconLock);

		// Each level receives the stage's current level template as its default. A level with id
		// "template" replaces that default instead of joining the playable levels, so it affects
		// only the levels after it. A second template level inherits from the first before
		// replacing it.
		for (XmlNode childNode : stageNode.childNodes()) {
			if (childNode.name().equals(LEVEL_NODE)) {
				LevelTemplate levelTemplate = loadLevel(childNode, stageTemplate.getLevelTemplate());
				if (levelTemplate != null) {
					if(levelTemplate.getId().equals("template"))
						stageTemplate.setLevelTemplate(levelTemplate);
					else
						stageTemplate.addLevelTemplate(levelTemplate);
				}
			}
		}

		m_gameUi.logMessage("Registering stage " + id);
		m_stageTemplates.add(stageTemplate);
	}

	/**
	 * Each attribute falls back to defaultLevel's value, or to null or 0 when there is none.
	 * Attackers inside a level resolve against the global attacker map, and shelves inherit the
	 * resolved level health.
	 */
	private LevelTemplate loadLevel(XmlNode levelNode, LevelTemplate defaultLevel) {

		// read the attackers and shelves
		String id = getAttribute(levelNode, "id", null);
		if (id == null) {
			m_gameUi.logMessage("Attribute 'id' not found for level!");
			return null;
		}
		// backgroundId and shelfId must come from the level or its default; without either, the
		// level is logged and dropped.
		String backgroundId = getAttribute(levelNode, "backgroundId", defaultLevel == null ? null : defaultLevel.getBackgroundId());
		if (backgroundId == null) {
			m_gameUi.logMessage("Attribute 'backgroundId' not found for level!");
			return null;
		}
		String shelfId = getAttribute(levelNode, "shelfId", defaultLevel == null ? null : defaultLevel.getShelfId());
		if (shelfId == null) {
			m_gameUi.logMessage("Attribute 'shelfId' not found for level!");
			return null;
		}
		int shelfHealth = getIntAttribute(levelNode, "health", defaultLevel == null ? 0 : defaultLevel.getHealth());
		int duration = getIntAttribute(levelNode, "time", defaultLevel == null ? 0 : defaultLevel.getTime());

		float spawnRate = getFloatAttribute(levelNode, "spawnRate", defaultLevel == null ? 0 : defaultLevel.getSpawnRate());
		int bonus = getIntAttribute(levelNode, "bonus", defaultLevel == null ? 0 : defaultLevel.getBrainBonus());
		int penalty = getIntAttribute(levelNode, "penalty", defaultLevel == null ? 0 : defaultLevel.getBrainPenalty());
		int crystals = getIntAttribute(levelNode, "crystals", defaultLevel == null ? 0 : defaultLevel.getCrystals());
		int killBonus = getIntAttribute(levelNode, "killBonus", defaultLevel == null ? 0 : defaultLevel.getKillBonus());

		LevelTemplate levelTemplate = new LevelTemplate(id, backgroundId, shelfId,
				duration, shelfHealth, spawnRate, bonus, penalty, crystals, killBonus);

		for (XmlNode childNode : levelNode.childNodes()) {
			if (childNode.name().equals(SHELF_NODE)) {
				// The level's resolved health is passed as the default, so shelves without their
				// own health use it.
				ShelfTemplate shelfTemplate = loadShelf(childNode, shelfHealth);
				if (shelfTemplate != null) {
					levelTemplate.addShelf(shelfTemplate);
				}
			}
			else if (childNode.name().equals(ATTACKER_NODE)) {
				AttackerTemplate attackerTemplate = loadAttacker(childNode, false);
				if (attackerTemplate != null) {
					levelTemplate.addAttacker(attackerTemplate);
				}
			}
		}

		// Shelves are inherited all-or-nothing: a level that declares even one shelf keeps none of
		// the default's shelves.
		if (levelTemplate.getShelves().size() == 0 && defaultLevel != null) {
			for (ShelfTemplate shelfTemplate : defaultLevel.getShelves()) {
				levelTemplate.addShelf(shelfTemplate);
			}
		}

		// A level without shelves is only warned about and is still returned and added to the
		// stage.
		if (levelTemplate.getShelves().size() == 0) {
			m_gameUi.logMessage("Warning, level " + id + " has no shelves!");
		}

		if (levelTemplate.getAttackers().size() == 0 && defaultLevel != null) {
			// Only the AttackerTemplate half of each pair is passed to addAttacker, so the Float
			// half is whatever addAttacker produces for the new level rather than a copy. As with
			// shelves, this happens only when the level declared no attackers of its own.
			for (Pair<Float, AttackerTemplate> attackerTemplate : defaultLevel.getAttackers()) {
				levelTemplate.addAttacker(attackerTemplate.Second);
			}
		}

		if (levelTemplate.getAttackers().size() == 0) {
			m_gameUi.logMessage("Warning, level " + id + " has no attackers!");
		}

		return levelTemplate;
	}

	/**
	 * Returns null without a spriteId. Position defaults to 0,0.
	 */
	private ShelfTemplate loadShelf(XmlNode shelfNode, int defaultHealth) {

		// read the shelf details
		String spriteId = getAttribute(shelfNode, "spriteId", null);
		if (spriteId == null) {
			m_gameUi.logMessage("Attribute 'spriteId' not found for shelf!");
			return null;
		}
		// -1 marks "not given", so an explicit health="-1" also takes the default. With
		// defaultHealth 100, both an absent health and -1 give 100.
		int health = getIntAttribute(shelfNode, "health", -1);
		float posx = getFloatAttribute(shelfNode, "posx", 0);
		float posy = getFloatAttribute(shelfNode, "posy", 0);
		if (health == -1) {
			health = defaultHealth;
		}

		return new ShelfTemplate(posx, posy, spriteId, health);
	}

	/**
	 * A global attacker (global true) reads its attributes directly and is stored in the map. A
	 * nested one must match a stored global by id, and every omitted attribute takes the global's
	 * value.
	 */
	private AttackerTemplate loadAttacker(XmlNode attackerNode, boolean global) {

		// read the attacker details
		String id = getAttribute(attackerNode, "id", null);
		if (id == null) {
			m_gameUi.logMessage("Attribute 'id' not found for attacker!");
			return null;
		}

		AttackerTemplate globalTemplate = null;

		if (!global) {
			if (!m_attackerTemplates.containsKey(id)) {
				m_gameUi.logMessage("No attacker template " + id + " found for non-global loot");
				return null;
			}

			globalTemplate = m_attackerTemplates.get(id);
		}

		// The global's value serves as the default, so a nested attacker that sets only speed
		// keeps the global's health, damage and sprite. For example, a global with health 50
		// yields 50 here.
		String spriteId = getAttribute(attackerNode, "spriteId", globalTemplate == null ? null : globalTemplate.getSpriteId());
		if (spriteId == null) {
			m_gameUi.logMessage("Attribute 'spriteId' not found for attacker " + id);
			return null;
		}
		int minDamage = getIntAttribute(attackerNode, "minDamage", globalTemplate == null ? 0 : globalTemplate.getMinDamage());
		int maxDamage = getIntAttribute(attackerNode, "maxDamage", globalTemplate == null ? 0 : globalTemplate.getMaxDamage());
		int health = getIntAttribute(attackerNode, "health", globalTemplate == null ? 0 : globalTemplate.getHealth());
		// Boolean flags travel as ints: a global that is a boss defaults to 1, and any positive
		// value read here counts as true.
		int isBoss = getIntAttribute(attackerNode, "boss", globalTemplate == null ? 0 : globalTemplate.isBoss() ? 1 : 0);
		int isMech = getIntAttribute(attackerNode, "mech", globalTemplate == null ? 0 : globalTemplate.isMech() ? 1 : 0);
		int isHorizontal = getIntAttribute(attackerNode, "horizontal", globalTemplate == null ? 0 : globalTemplate.isHorizontal() ? 1 : 0);
		float speed = getFloatAttribute(attackerNode, "speed", globalTemplate == null ? 0.0f : globalTemplate.getSpeed());
		float attackRate = getFloatAttribute(attackerNode, "attackSpeed", globalTemplate == null ? 0.0f : globalTemplate.getAttackSpeed());
		float spawnChance = getFloatAttribute(attackerNode, "chance", globalTemplate == null ? 0.0f : globalTemplate.getChance());
		float height = getFloatAttribute(attackerNode, "height", globalTemplate == null ? 1.0f : globalTemplate.getMaxHeight());
		float headHeight = getFloatAttribute(attackerNode, "head", globalTemplate == null ? 1.0f : globalTemplate.getHeadHeight());

		// A fresh template is built each time, so a nested derivative never changes the global it
		// came from.
		AttackerTemplate attackerTemplate = new AttackerTemplate(id, spriteId, speed, attackRate, minDamage, maxDamage, health, isBoss > 0, isMech > 0, isHorizontal > 0, height, headHeight, spawnChance);

		for (XmlNode childNode : attackerNode.childNodes()) {
			if (childNode.name().equals(LOOT_NODE)) {
				LootTemplate lootTemplate = loadLoot(childNode, false);
				if (lootTemplate != null) {
					attackerTemplate.addLoot(lootTemplate);
				}
			}
		}

		// Loot is inherited from the global only when the nested attacker declares no loot
		// children at all.
		if (attackerTemplate.getLoot().size() == 0 && globalTemplate != null) {
			for (Pair<Float, LootTemplate> loot : globalTemplate.getLoot()) {
				attackerTemplate.addLoot(loot.Second);
			}
		}

		if (attackerTemplate.getLoot().size() == 0) {
			m_gameUi.logMessage("Warning, attacker " + id + " has no loot!");
		}

		if (global) {
			m_gameUi.logMessage("Registering attacker " + id);
		}
		else {
			m_gameUi.logMessage("Loaded derivative attacker " + id
					+ ", attack speed "
					+ attackRate
					+ ", minDamage "
					+ minDamage
					+ ", maxDamage "
					+ maxDamage);
		}

		// Only globals enter the map; nested derivatives exist only inside the level that received
		// them.
		if (global)
			m_attackerTemplates.put(id, attackerTemplate);

		return attackerTemplate;
	}

	/**
	 * Works like loadAttacker. Root-level loot is stored by id, and nested loot must name a stored
	 * global and inherits each omitted attribute from it.
	 */
	private LootTemplate loadLoot(XmlNode lootNode, boolean global) {
		// read the loot details
		String id = getAttribute(lootNode, "id", null);
		if (id == null) {
			m_gameUi.logMessage("Attribute 'id' not found for loot!");
			return null;
		}

		LootTemplate globalTemplate = null;

		if (!global) {
			if (!m_lootTemplates.containsKey(id)) {
				m_gameUi.logMessage("No loot template " + id + " found for non-global loot");
				return null;
			}

			globalTemplate = m_lootTemplates.get(id);
		}

		String spriteId = getAttribute(lootNode, "spriteId", globalTemplate == null ? null : globalTemplate.getSpriteId());
		if (spriteId == null) {
			m_gameUi.logMessage("Attribute 'spriteId' not found for loot " + id);
			return null;
		}

		int lifeTime = getIntAttribute(lootNode, "lifeTime", globalTemplate == null ? 0 : globalTemplate.getLifeTime());
		int lootType = getIntAttribute(lootNode, "lootType", globalTemplate == null ? 0 : globalTemplate.getLootType());
		int lootValue = getIntAttribute(lootNode, "lootValue", globalTemplate == null ? 0 : globalTemplate.getLootValue());
		int minLevel = getIntAttribute(lootNode, "level", globalTemplate == null ? 0 : globalTemplate.getMinLevel());
		float spawnChance = getFloatAttribute(lootNode, "chance", globalTemplate == null ? 0.0f : globalTemplate.getChance());

		// Without a global, the hint id defaults to an empty string rather than null.
		String hintId = getAttribute(lootNode, "hint", globalTemplate == null ? "" : globalTemplate.getHintId());
		// Parsed as hexadecimal, so "FF0000" gives 16711680. An eight-digit value such as
		// "FFFF0000" exceeds int range and makes Integer.parseInt throw, aborting the load.
		int hintColor = getColorAttribute(lootNode, "hintColor", globalTemplate == null ? 0 : globalTemplate.getHintColor());
		
		if (global) {
			m_gameUi.logMessage("Registering loot " + id);
		}
		else {
			m_gameUi.logMessage("Loaded derivative loot " + id);
		}

		LootTemplate lootTemplate = new LootTemplate(id, spriteId, lifeTime, lootType, lootValue, spawnChance, minLevel, hintId, hintColor);

		// Nested loot is returned to its attacker but never stored, so it cannot replace the
		// global it derives from.
		if (global)
			m_lootTemplates.put(id, lootTemplate);

		return lootTemplate;
	}

	/**
	 * Returns the default when the node has no attribute collection or lacks the named attribute;
	 * otherwise it returns the raw text unchanged.
	 */
	private static String getAttribute(XmlNode node, String name, String defaultValue) {
		if (node.attributes() == null || node.attributes().getNamedItem(name) == null) {
			return defaultValue;
		}

		return node.attributes().getNamedItem(name).value();
	}

	/**
	 * Non-numeric text throws NumberFormatException, which propagates up to parseXml and ends the
	 * whole load.
	 */
	private static int getIntAttribute(XmlNode node, String name, int defaultValue) {
		if (node.attributes() == null || node.attributes().getNamedItem(name) == null) {
			return defaultValue;
		}

		return Integer.parseInt(node.attributes().getNamedItem(name).value());
	}

	/**
	 * Same lookup as getIntAttribute but reads the text in base 16.
	 */
	private static int getColorAttribute(XmlNode node, String name, int defaultValue) {
		if (node.attributes() == null || node.attributes().getNamedItem(name) == null) {
			return defaultValue;
		}

		return Integer.parseInt(node.attributes().getNamedItem(name).value(), 16);
	}

	/**
	 * Falls back to the default only when the attribute is absent; malformed text throws just as
	 * in getIntAttribute.
	 */
	private static float getFloatAttribute(XmlNode node, String name, float defaultValue) {
		if (node.attributes() == null || node.attributes().getNamedItem(name) == null) {
			return defaultValue;
		}

		return Float.parseFloat(node.attributes().getNamedItem(name).value());
	}
}

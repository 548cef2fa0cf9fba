/*
 * Keeps side records of fights, power use, kills and container changes for entities and blocks,
 * and turns them into readout lines for entities, items and blocks. The three record methods are
 * the write path: each gets the server, reloads the maps when the server object changes, updates
 * ENTITY or BLOCK (and NBT tags on the held item), then rewrites the whole binary file. The three
 * enhance methods are the read path: they merge these maps with records read by reflection from
 * ClairsentienceNative, add a strength score based on recency, trim the lines and hand them to
 * ClairsentienceV354PostProcessor. All public methods lock the class, which guards the shared
 * static maps, and they swallow any Throwable.
 */
package com.obretia.clairsentience;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class ClairsentienceForensics {
    private static final int MAGIC=0x4E4D5346; // Header magic of the forensic history file.
    /**
     * File layout version; ensureLoaded ignores a file whose header does not match both MAGIC and
     * this value, so raise it whenever the read or write field order changes.
     */
    private static final int VERSION=1;
    /**
     * Ten minutes (600000 ms); it is both the upper bound of the third strength tier and the
     * maximum age of a power residue found near a block.
     */
    private static final long RECENT_MS=10L*60L*1000L;
    /**
     * Keyed by entityKey; insertion order is kept, so save writes the first 4096 entries in the
     * order they were inserted.
     */
    private static final Map<String,EntityExtra> ENTITY=new LinkedHashMap<>();
    /**
     * Keyed by blockKey, with the same insertion-order rule as ENTITY and a cap of 8192 entries in
     * the file.
     */
    private static final Map<String,BlockExtra> BLOCK=new LinkedHashMap<>();
    /**
     * loadedServer is compared by identity, so a new server object clears both maps and reloads
     * them from that server's file.
     */
    private static Object loadedServer; private static boolean loaded;

    private ClairsentienceForensics(){}

    /**
     * Updates the victim's entry only for power-like damage, and updates the damage source's
     * entity entry for every hit; for example, type "nms:pyro" sets the attack, power-used and
     * power-received fields. The source's main-hand item is tagged, then the whole file is saved.
     * A null victim or source does nothing.
     */
    public static synchronized void recordDamage(Object victim,Object source,float amount){
        try{ if(victim==null||source==null)return; Object server=invoke(victim,"method_5682","getServer"); ensureLoaded(server); long now=System.currentTimeMillis();
            Object attacker=invokeNative("damageAttacker",source); String type=str(invokeNative("damageType",source));
            String victimKey=entityKey(victim), victimName=entityName(victim); String attackerKey=entityKey(attacker), attackerName=entityName(attacker);
            // Ordinary damage creates no victim entry here; the injury line in enhanceEntity comes
            // from the native record instead.
            if(!victimKey.isEmpty()&&isPowerLike(type)){ EntityExtra e=ENTITY.computeIfAbsent(victimKey,k->new EntityExtra()); e.lastPowerReceivedAt=now; e.lastPowerReceived=type; e.lastPowerReceivedFrom=attackerName; }
            if(!attackerKey.isEmpty()){ EntityExtra e=ENTITY.computeIfAbsent(attackerKey,k->new EntityExtra()); e.lastAttackAt=now; e.lastAttackTarget=victimName; e.lastAttackType=type; if(isPowerLike(type)){e.lastPowerUsedAt=now; e.lastPowerUsed=type; e.lastPowerTarget=victimName;} tagWeaponUse(attacker,victimName,type,amount,now,false); }
            save(server); }catch(Throwable ignored){}
    }
    /**
     * Stamps the kill only on the killer's entry and adds one to the kill count of its main-hand
     * item; no entry is created for the victim, and the amount passed is 0.
     */
    public static synchronized void recordDeath(Object victim,Object source){ try{        if(victim==null||source==null)return; Object server=invoke(victim,"method_5682","getServer"); ensureLoaded(server); long now=System.currentTimeMillis();
            Object attacker=invokeNative("damageAttacker",source); String type=str(invokeNative("damageType",source)); String victimName=entityName(victim); String attackerKey=entityKey(attacker);
            if(!attackerKey.isEmpty()){ EntityExtra e=ENTITY.computeIfAbsent(attackerKey,k->new EntityExtra()); e.lastKillAt=now; e.lastKillTarget=victimName; e.lastKillCause=type; tagWeaponUse(attacker,victimName,type,0F,now,true);} save(server); }catch(Throwable ignored){}
    }
    /**
     * Pushes the player onto the block's three-slot contact list, then compares the container
     * contents with the stored snapshot. The change text is updated only when the diff is
     * non-empty, while the snapshot is replaced whenever either side has items. The method returns
     * without saving when the hit has no position or the block key is empty.
     */
    public static synchronized void recordUseBlock(Object player,Object world,Object hit){    try{ if(player==null||world==null||hit==null)return; Object server=invoke(player,"method_5682","getServer"); ensureLoaded(server); Object pos=invoke(hit,"method_17777","getBlockPos"); if(pos==null)return; String key=blockKey(world,pos); if(key.isEmpty())return; long now=System.currentTimeMillis(); BlockExtra b=BLOCK.computeIfAbsent(key,k->new BlockExtra()); b.addInteraction(entityName(player),now); Map<String,Integer> after=containerSnapshot(world,pos); if(!after.isEmpty()||!b.container.isEmpty()){ String changed=diff(b.container,after); if(!changed.isEmpty()){b.lastContainerChange=changed;b.lastContainerChangeAt=now;} b.container=after; } save(server); }catch(Throwable ignored){}
    }
    /**
     * Builds sections in a fixed order: subject and condition, last injury, recent echo, power
     * residue, violent echo and impression. Native record fields are read by name, and missing
     * ones read as 0 or "". If anything throws, the lines built so far stay and base is appended
     * after them. The result is cut to 18 lines before post-processing.
     */
    public static synchronized List<String> enhanceEntity(Object entity,List<String> base){
        // Max health defaults to 20 and is floored at 0.1, so condition never divides by zero.
        List<String> out=new ArrayList<>(); try{ Object server=invoke(entity,"method_5682","getServer"); ensureLoaded(server); String key=entityKey(entity); Object record=entityRecord(key); EntityExtra ex=ENTITY.get(key); String name=entityName(entity); String type=pretty(str(invokeNative("cleanEntityType",entity))); boolean alive=bool(invoke(entity,"method_5805","isAlive"),true); double hp=num(invoke(entity,"method_6032","getHealth"),0.0), max=Math.max(0.1,num(invoke(entity,"method_6063","getMaxHealth"),20.0));
            out.add("SUBJECT"); out.add(fallback(name,type.isEmpty()?"Living Entity":type)); String condition=condition(alive,hp,max); out.add(alive?String.format(Locale.ROOT,"Condition: %s - %.1f/%.1f HP",condition,Math.max(0,hp),max):"Condition: Dead");
            long lastDamage=fieldLong(record,"lastDamageAt"); String lastDamageBy=fieldString(record,"lastDamageBy"); String lastDamageType=fieldString(record,"lastDamageType"); float lastDamageAmount=(float)fieldDouble(record,"lastDamageAmount");
            if(lastDamage>0){out.add("LAST INJURY"); StringBuilder b=new StringBuilder(age(lastDamage)); if(!lastDamageBy.isEmpty())b.append(" - attacker: ").append(lastDamageBy); if(!lastDamageType.isEmpty())b.append(" - ").append(pretty(lastDamageType)); out.add(b.toString());}
            long contactAt=fieldLong(record,"lastInteractionAt");String interactionBy=fieldString(record,"lastInteractionBy");long violenceAt=fieldLong(record,"lastViolenceAt");String violenceTarget=fieldString(record,"lastViolenceTarget");
            // A newer attack in the side record replaces both the native violence time and its
            // target.
            if(ex!=null&&ex.lastAttackAt>violenceAt){violenceAt=ex.lastAttackAt; violenceTarget=ex.lastAttackTarget;}
            // The kill time is the later of the two sources; the side record's target wins when it
            // is as new or newer and non-empty. For example, native 1000 and side 1000 with
            // "Zombie" gives Zombie.
            long killAt=Math.max(fieldLong(record,"lastKillAt"),ex==null?0:ex.lastKillAt);String killTarget=fieldString(record,"lastKillTarget"); if(ex!=null&&ex.lastKillAt>=fieldLong(record,"lastKillAt")&&!ex.lastKillTarget.isEmpty())killTarget=ex.lastKillTarget;
            if(contactAt>0||violenceAt>0||killAt>0){out.add("RECENT ECHO"); if(killAt>0)out.add("Killed: "+fallback(killTarget,"Living target")+" - "+age(killAt)); if(violenceAt>0)out.add("Attacked: "+fallback(violenceTarget,"Living target")+" - "+age(violenceAt)); if(contactAt>0)out.add("Contact: "+fallback(interactionBy,"Unknown")+" - "+age(contactAt));}
            // Received power prefers the side record; without one, the native last damage counts
            // only when its type is power-like.
            boolean power=false;List<String> pl=new ArrayList<>(); if(ex!=null&&ex.lastPowerUsedAt>0){pl.add("Used: "+pretty(ex.lastPowerUsed)+(ex.lastPowerTarget.isEmpty()?"":" on "+ex.lastPowerTarget)+" - "+age(ex.lastPowerUsedAt));power=true;} if(ex!=null&&ex.lastPowerReceivedAt>0){pl.add("Received: "+pretty(ex.lastPowerReceived)+(ex.lastPowerReceivedFrom.isEmpty()?"":" from "+ex.lastPowerReceivedFrom)+" - "+age(ex.lastPowerReceivedAt));power=true;}else if(isPowerLike(lastDamageType)&&lastDamage>0){pl.add("Received: "+pretty(lastDamageType)+" - "+age(lastDamage));power=true;} if(power){out.add("POWER RESIDUE");out.addAll(pl);}
            // A power-like kill cause is left out of the Cause line.
            if(killAt>0){out.add("VIOLENT ECHO"); String cause=ex==null?"":ex.lastKillCause; out.add("Death association: "+fallback(killTarget,"Living target")+" - "+age(killAt)); if(!cause.isEmpty()&&!isPowerLike(cause))out.add("Cause: "+pretty(cause));}
            if(lastDamage<=0&&contactAt<=0&&violenceAt<=0&&killAt<=0&&!power)out.add("No significant recorded history."); int strength=entityStrength(record,ex,lastDamageAmount); out.add("IMPRESSION"); out.add(strengthLabel(strength)+" - "+strength+"%");
        }catch(Throwable t){if(base!=null)out.addAll(base);} return ClairsentienceV354PostProcessor.processEntity(trim(out,18));
    }
    /**
     * Reads everything from the stack's NBT. Last-use and kill tags are written by tagWeaponUse;
     * the creator, observed, previous-owner and held tags are only read here. If anything throws,
     * the partial lines stay and base is appended, then the list is cut to 16 lines.
     */
    public static synchronized List<String> enhanceItem(Object stack,List<String> base){
        // Durability is a rounded percentage of what remains; for example, max 250 with damage 50
        // gives 200*100/250 = 80%.
        List<String> out=new ArrayList<>(); try{Object nbt=invoke(stack,"method_7969","getNbt"); String name=str(invokeNative("itemDisplayName",stack)); out.add("OBJECT");out.add(fallback(name,"Unknown item")); int max=(int)num(invoke(stack,"method_7936","getMaxDamage"),0); if(max>0){int damage=(int)num(invoke(stack,"method_7919","getDamage"),0); out.add("Condition: "+Math.round(Math.max(0,max-damage)*100.0/max)+"% durability");}
            // A creator line takes the place of the first-trace line, so the observed time shows
            // only when no creator is tagged.
            String creator=nbtString(nbt,"NMSPsychCreatedBy"); long created=nbtLong(nbt,"NMSPsychCreatedAt"); long observed=nbtLong(nbt,"NMSPsychObservedAt"); if(!creator.isEmpty()||observed>0){out.add("ORIGIN"); if(!creator.isEmpty())out.add("Created by: "+creator+(created>0?" - "+age(created):"")); else out.add("First trace: "+age(observed));}
            // Commas become arrows regardless of spacing; for example, "A, B,C" becomes "A > B >
            // C".
            String prev=nbtString(nbt,"NMSPsychPreviousOwners"); if(!prev.isEmpty()){out.add("OWNERSHIP TRACE");out.add("Previous holders: "+prev.replaceAll("\\s*,\\s*", " > "));}
            long usedAt=nbtLong(nbt,"NMSPsychLastUsedAt"); String wielder=nbtString(nbt,"NMSPsychLastWielder"); String target=nbtString(nbt,"NMSPsychLastTarget"); String usedType=nbtString(nbt,"NMSPsychLastUseType"); if(usedAt>0){out.add("RECENT USE");StringBuilder b=new StringBuilder(age(usedAt));if(!wielder.isEmpty())b.append(" - by ").append(wielder);if(!target.isEmpty())b.append(" - target: ").append(target);out.add(b.toString());}
            // The count shown is at least 1 because a kill time implies a kill even when the count
            // tag is absent.
            long killAt=nbtLong(nbt,"NMSPsychLastKillAt"); String killTarget=nbtString(nbt,"NMSPsychLastKillTarget"); long deaths=nbtLong(nbt,"NMSPsychKillCount"); if(killAt>0){out.add("VIOLENT ECHO");out.add("Deaths associated: "+Math.max(1,deaths));out.add("Latest: "+fallback(killTarget,"Living target")+" - "+age(killAt));}
            boolean power=isPowerLike(usedType)&&usedAt>0; if(power){out.add("POWER RESIDUE");out.add(pretty(usedType)+" - "+age(usedAt));}
            if(creator.isEmpty()&&observed<=0&&prev.isEmpty()&&usedAt<=0&&killAt<=0)out.add("No significant recorded history."); int strength=itemStrength(usedAt,killAt,nbtLong(nbt,"NMSPsychLastHeldAt"),observed,power); out.add("IMPRESSION"); out.add(strengthLabel(strength)+" - "+strength+"%");
        }catch(Throwable t){if(base!=null)out.addAll(base);} return ClairsentienceV354PostProcessor.processItem(trim(out,16));
    }
    /**
     * This read path also writes: computeIfAbsent adds an empty BlockExtra for every inspected
     * block, and a detected container change is stored and saved. The server comes from
     * activeServer, not from the world directly. The list is cut to 14 lines.
     */
    public static synchronized List<String> enhanceBlock(Object world,Object pos,List<String> base){
        List<String> out=new ArrayList<>(); try{ Object server=activeServer(world); ensureLoaded(server); String key=blockKey(world,pos); Object record=blockRecord(key); Object state=invokeNative("safeBlockState",world,pos); String bid=pretty(str(invokeNative("blockId",state))); out.add("BLOCK");out.add(fallback(bid,"Unknown block"));
            String by=fieldString(record,"placedBy"); long at=fieldLong(record,"placedAt"), broken=fieldLong(record,"lastBrokenAt"); if(!by.isEmpty()||broken>0){out.add("ORIGIN"); if(!by.isEmpty())out.add("Placed by: "+by+(at>0?" - "+age(at):"")); if(broken>0)out.add("Break residue: "+fallback(fieldString(record,"lastBrokenBy"),"Unknown")+" - "+age(broken));}
            // Up to three contacts are shown, newest first; only when the side list is empty does
            // the native last interaction serve as the single entry.
            BlockExtra ex=BLOCK.computeIfAbsent(key,k->new BlockExtra()); List<String> recent=new ArrayList<>(); if(!ex.interactions.isEmpty()){int n=0;for(Interaction i:ex.interactions){recent.add(fallback(i.who,"Unknown")+" - "+age(i.when));if(++n>=3)break;}}else{long contactAt=fieldLong(record,"lastInteractionAt"); if(contactAt>0)recent.add(fallback(fieldString(record,"lastInteractionBy"),"Unknown")+" - "+age(contactAt));} if(!recent.isEmpty()){out.add("CONTACT TRACE");out.add(String.join(" | ",recent));}
            // The snapshot is replaced and saved only when the diff is non-empty; the last stored
            // change shows even when nothing changed now.
            Map<String,Integer> now=containerSnapshot(world,pos); if(!now.isEmpty()||!ex.container.isEmpty()){String diff=diff(ex.container,now); if(!diff.isEmpty()){ex.lastContainerChange=diff;ex.lastContainerChangeAt=System.currentTimeMillis();ex.container=now;save(server);} if(!ex.lastContainerChange.isEmpty()){out.add("CONTAINER TRACE");out.add(ex.lastContainerChange+" - "+age(ex.lastContainerChangeAt));}}
            // The 1.75 radius is measured from the block's centre.
            Residue nearbyPower=nearbyPowerResidue(world,pos,1.75); if(nearbyPower!=null){out.add("POWER RESIDUE");out.add(pretty(nearbyPower.type)+(nearbyPower.source.isEmpty()?"":" - source "+nearbyPower.source)+" - "+age(nearbyPower.when));}
            // The newest time ignores break and residue times; a residue adds 16 and a stored
            // container change adds 8.
            long newest=Math.max(at,Math.max(fieldLong(record,"lastInteractionAt"),ex.lastContainerChangeAt)); if(by.isEmpty()&&broken<=0&&recent.isEmpty()&&ex.lastContainerChange.isEmpty()&&nearbyPower==null)out.add("No significant block history recorded."); int strength=strength(newest,nearbyPower!=null?16:0,ex.lastContainerChangeAt>0?8:0); out.add("IMPRESSION");out.add(strengthLabel(strength)+" - "+strength+"%");
        }catch(Throwable t){if(base!=null)out.addAll(base);} return ClairsentienceV354PostProcessor.processBlock(trim(out,14));
    }
    /**
     * One contact on a block: the display name and the time in milliseconds.
     */
    private static final class Interaction{final String who;final long when;Interaction(String w,long t){who=w;when=t;}}
    /**
     * The newest power residue near a block: its damage type, source name and time.
     */
    private record Residue(String type,String source,long when){}
    /**
     * read must consume fields in exactly the order write emits them. The strings start as "" and
     * are filled from helpers that return "" for null, because writeUTF throws on null.
     */
    private static final class EntityExtra{long lastAttackAt,lastPowerUsedAt,lastPowerReceivedAt,lastKillAt;String lastAttackTarget="",lastAttackType="",lastPowerUsed="",lastPowerTarget="",lastPowerReceived="",lastPowerReceivedFrom="",lastKillTarget="",lastKillCause="";void write(DataOutputStream s)throws IOException{s.writeLong(lastAttackAt);s.writeUTF(lastAttackTarget);s.writeUTF(lastAttackType);s.writeLong(lastPowerUsedAt);s.writeUTF(lastPowerUsed);s.writeUTF(lastPowerTarget);s.writeLong(lastPowerReceivedAt);s.writeUTF(lastPowerReceived);s.writeUTF(lastPowerReceivedFrom);s.writeLong(lastKillAt);s.writeUTF(lastKillTarget);s.writeUTF(lastKillCause);}void read(DataInputStream s)throws IOException{lastAttackAt=s.readLong();lastAttackTarget=s.readUTF();lastAttackType=s.readUTF();lastPowerUsedAt=s.readLong();lastPowerUsed=s.readUTF();lastPowerTarget=s.readUTF();lastPowerReceivedAt=s.readLong();lastPowerReceived=s.readUTF();lastPowerReceivedFrom=s.readUTF();lastKillAt=s.readLong();lastKillTarget=s.readUTF();lastKillCause=s.readUTF();}}
    /**
     * The contact list is newest first and capped at three by addInteraction. On read, counts are
     * clamped to 0..3 contacts and 0..512 container entries.
     */
    private static final class BlockExtra{Deque<Interaction> interactions=new ArrayDeque<>();Map<String,Integer> container=new LinkedHashMap<>();String lastContainerChange="";long lastContainerChangeAt;void addInteraction(String who,long at){interactions.addFirst(new Interaction(who,at));while(interactions.size()>3)interactions.removeLast();}void write(DataOutputStream s)throws IOException{s.writeInt(interactions.size());for(Interaction i:interactions){s.writeUTF(i.who);s.writeLong(i.when);}s.writeInt(container.size());for(Map.Entry<String,Integer>e:container.entrySet()){s.writeUTF(e.getKey());s.writeInt(e.getValue());}s.writeUTF(lastContainerChange);s.writeLong(lastContainerChangeAt);}void read(DataInputStream s)throws IOException{int n=Math.min(3,Math.max(0,s.readInt()));for(int i=0;i<n;i++)interactions.addLast(new Interaction(s.readUTF(),s.readLong()));int c=Math.min(512,Math.max(0,s.readInt()));for(int i=0;i<c;i++)container.put(s.readUTF(),s.readInt());lastContainerChange=s.readUTF();lastContainerChangeAt=s.readLong();}}
    /**
     * Stamps the last use on the main-hand stack through getOrCreateNbt; an empty hand or a null
     * tag does nothing. The amount is stored as text with one decimal, so 7.25 becomes "7.3". The
     * kill count starts from 0 when the tag is absent, because nbtLong returns 0.
     */
    private static void tagWeaponUse(Object attacker,String target,String type,float amount,long now,boolean kill){try{Object stack=invoke(attacker,"method_6047","getMainHandStack"); if(stack==null||bool(invoke(stack,"method_7960","isEmpty"),true))return; Object nbt=invoke(stack,"method_7948","getOrCreateNbt"); if(nbt==null)return; putLong(nbt,"NMSPsychLastUsedAt",now); putString(nbt,"NMSPsychLastWielder",entityName(attacker)); putString(nbt,"NMSPsychLastTarget",target); putString(nbt,"NMSPsychLastUseType",type); putString(nbt,"NMSPsychLastUseAmount",String.format(Locale.ROOT,"%.1f",amount)); if(kill){long c=nbtLong(nbt,"NMSPsychKillCount"); putLong(nbt,"NMSPsychKillCount",c+1); putLong(nbt,"NMSPsychLastKillAt",now); putString(nbt,"NMSPsychLastKillTarget",target); putString(nbt,"NMSPsychLastKillCause",type);}}catch(Throwable ignored){}}
    /**
     * Uses the newest of the four native times and the side power and kill times. Damage of at
     * least 8 adds 12, and at least 4 adds 6; any kill adds 20 and any power adds 15. For example,
     * 45 s old (54) plus amount 5 (+6) plus a kill (+20) gives 80.
     */
    private static int entityStrength(Object record,EntityExtra ex,float amount){long newest=Math.max(fieldLong(record,"lastDamageAt"),Math.max(fieldLong(record,"lastInteractionAt"),Math.max(fieldLong(record,"lastViolenceAt"),fieldLong(record,"lastKillAt")))); if(ex!=null)newest=Math.max(newest,Math.max(ex.lastPowerUsedAt,Math.max(ex.lastPowerReceivedAt,ex.lastKillAt))); int bonus=amount>=8?12:amount>=4?6:0; if(fieldLong(record,"lastKillAt")>0||(ex!=null&&ex.lastKillAt>0))bonus+=20; if((ex!=null)&&(ex.lastPowerUsedAt>0||ex.lastPowerReceivedAt>0))bonus+=15; return strength(newest,bonus,0,0);}    
    /**
     * Age tiers are under 30 s 62, under 2 min 54, under 10 min 45, under 1 h 30, under 6 h 18,
     * else 9, and 5 with no time; a future time counts as age 0. Bonuses are added and the total
     * is clamped to 1..100. For an item with a power use 5 minutes ago, 45+15+8 gives 68.
     */
    private static int itemStrength(long used,long kill,long held,long observed,boolean power){return strength(Math.max(Math.max(used,kill),Math.max(held,observed)),kill>0?22:0,power?15:0,used>0?8:0);} private static int strength(long newest,int... bonuses){int s;if(newest<=0)s=5;else{long a=Math.max(0,System.currentTimeMillis()-newest);if(a<30000)s=62;else if(a<120000)s=54;else if(a<RECENT_MS)s=45;else if(a<3600000)s=30;else if(a<21600000)s=18;else s=9;} for(int b:bonuses)s+=b; return Math.max(1,Math.min(100,s));}
    /**
     * Thresholds are inclusive lower bounds; for example, 45 is Moderate and 44 is Weak.
     */
    private static String strengthLabel(int s){if(s>=90)return"Overwhelming";if(s>=70)return"Strong";if(s>=45)return"Moderate";if(s>=20)return"Weak";return"Faint";}
    /**
     * The health ratio is bucketed; for example, 7 of 20 HP is .35, which gives Seriously injured.
     */
    private static String condition(boolean alive,double hp,double max){if(!alive||hp<=0)return"Dead";double r=hp/max;if(r>=.95)return"Healthy";if(r>=.70)return"Stable";if(r>=.40)return"Injured";if(r>=.20)return"Seriously injured";return"Critical";}
    /**
     * Case-insensitive: a type matches on one of two namespace prefixes or on any listed
     * substring, so "minecraft:poison" also counts.
     */
    private static boolean isPowerLike(String t){if(t==null||t.isBlank())return false;String l=t.toLowerCase(Locale.ROOT); if(l.startsWith("nms:")||l.startsWith("heroes:"))return true; for(String k:new String[]{"telekin","pyro","cryo","plasma","electric","radiat","laser","microwave","seismic","sound","fire_cast","supercharg","poison","disintegr","spontaneous","ability","power"})if(l.contains(k))return true;return false;}
    /**
     * Reads ClairsentienceNative.RESIDUALS by reflection and keeps records from the same dimension
     * that are power-like, at most RECENT_MS old and within radius. Distance is compared squared,
     * and the newest match wins. If a coordinate getter returns a non-number, unboxing the null
     * throws and the method returns null.
     */
    private static Residue nearbyPowerResidue(Object world,Object pos,double radius){try{Field f=ClairsentienceNative.class.getDeclaredField("RESIDUALS");f.setAccessible(true);Object list=f.get(null);if(!(list instanceof Iterable<?> it))return null;String dim=str(invokeNative("dimensionId",world));double x=intVal(invoke(pos,"method_10263","getX"))+.5,y=intVal(invoke(pos,"method_10264","getY"))+.5,z=intVal(invoke(pos,"method_10260","getZ"))+.5;Residue best=null;for(Object rec:it){if(!Objects.equals(dim,fieldString(rec,"dimension")))continue;String type=fieldString(rec,"damageType");if(!isPowerLike(type))continue;long when=fieldLong(rec,"time");if(System.currentTimeMillis()-when>RECENT_MS)continue;double dx=fieldDouble(rec,"x")-x,dy=fieldDouble(rec,"y")-y,dz=fieldDouble(rec,"z")-z;if(dx*dx+dy*dy+dz*dz<=radius*radius&&(best==null||when>best.when))best=new Residue(type,fieldString(rec,"source"),when);}return best;}catch(Throwable t){return null;}}
    /**
     * Scans at most 256 slots and sums counts by display name, so two stacks of the same item
     * merge. Empty stacks and blank names are skipped, and a missing count counts as 1.
     */
    private static Map<String,Integer> containerSnapshot(Object world,Object pos){Map<String,Integer> out=new LinkedHashMap<>();try{Object be=invokeNative("safeBlockEntity",world,pos);if(be==null)return out;Object sizeObj=invoke(be,"method_5439","size");if(!(sizeObj instanceof Number))return out;int size=Math.min(256,Math.max(0,((Number)sizeObj).intValue()));for(int i=0;i<size;i++){Object stack=invokeOneArg(be,i,"method_5438","getStack");if(stack==null||bool(invoke(stack,"method_7960","isEmpty"),true))continue;String n=str(invokeNative("itemDisplayName",stack));int c=(int)num(invoke(stack,"method_7947","getCount"),1);if(!n.isEmpty())out.merge(n,c,Integer::sum);}}catch(Throwable ignored){}return out;}
    /**
     * Keys from before come first, then new keys. For example, {Bread:3} to {Bread:1, Torch:4}
     * gives "Added Torch x4; Removed Bread x2". Equal maps give "".
     */
    private static String diff(Map<String,Integer> before,Map<String,Integer>after){if(before==null)before=Map.of();if(after==null)after=Map.of();List<String>added=new ArrayList<>();List<String>removed=new ArrayList<>();LinkedHashSet<String>keys=new LinkedHashSet<>();keys.addAll(before.keySet());keys.addAll(after.keySet());for(String k:keys){int b=before.getOrDefault(k,0),a=after.getOrDefault(k,0);if(a>b)added.add(k+" x"+(a-b));else if(a<b)removed.add(k+" x"+(b-a));}if(added.isEmpty()&&removed.isEmpty())return"";StringBuilder sb=new StringBuilder();if(!added.isEmpty())sb.append("Added ").append(joinLimited(added));if(!removed.isEmpty()){if(sb.length()>0)sb.append("; ");sb.append("Removed ").append(joinLimited(removed));}return sb.toString();}
    /**
     * For example, five entries give "a, b, c +2 more".
     */
    private static String joinLimited(List<String>v){if(v.size()<=3)return String.join(", ",v);return String.join(", ",v.subList(0,3))+" +"+(v.size()-3)+" more";}
    /**
     * Returns the value from the native static map for this key, or null when the field is missing
     * or is not a Map.
     */
    private static Object entityRecord(String k){try{Field f=ClairsentienceNative.class.getDeclaredField("ENTITIES");f.setAccessible(true);Object m=f.get(null);return m instanceof Map<?,?>map?map.get(k):null;}catch(Throwable t){return null;}}
    private static Object blockRecord(String k){try{Field f=ClairsentienceNative.class.getDeclaredField("BLOCKS");f.setAccessible(true);Object m=f.get(null);return m instanceof Map<?,?>map?map.get(k):null;}catch(Throwable t){return null;}}
    /**
     * age falls back to "unknown age" when the native formatter returns nothing.
     */
    private static String entityKey(Object e){return e==null?"":str(invokeNative("entityKey",e));} private static String entityName(Object e){return e==null?"":str(invokeNative("entityName",e));} private static String blockKey(Object w,Object p){return str(invokeNative("blockKey",w,p));} private static String age(long t){String s=str(invokeNative("formatAge",t));return s.isEmpty()?"unknown age":s;}
    /**
     * A missing or non-numeric tag reads as 0; puts go through whichever two-argument method name
     * exists.
     */
    private static String nbtString(Object n,String k){return n==null?"":str(invokeNative("nbtString",n,k));} private static long nbtLong(Object n,String k){Object v=invokeNative("nbtLong",n,k);return v instanceof Number?((Number)v).longValue():0L;} private static void putString(Object n,String k,String v){invokeTwo(n,k,v,"method_10582","putString");} private static void putLong(Object n,String k,long v){invokeTwo(n,k,v,"method_10544","putLong");}
    /**
     * Prefers the native static server field and falls back to the world's own server.
     */
    private static Object activeServer(Object w){try{Field f=ClairsentienceNative.class.getDeclaredField("activeServer");f.setAccessible(true);Object s=f.get(null);if(s!=null)return s;}catch(Throwable ignored){}return invoke(w,"method_8503","getServer");}
    /**
     * The maps are cleared and loaded is set before reading, so an unreadable file leaves empty
     * maps and is not retried for the same server. A read that fails partway keeps the entries
     * read so far. Counts are clamped to the same caps that save uses.
     */
    private static synchronized void ensureLoaded(Object server){if(server==null)return;if(loaded&&loadedServer==server)return;ENTITY.clear();BLOCK.clear();loadedServer=server;loaded=true;Path p=path(server);if(p==null||!Files.isRegularFile(p))return;try(DataInputStream s=new DataInputStream(new BufferedInputStream(Files.newInputStream(p)))){if(s.readInt()!=MAGIC||s.readInt()!=VERSION)return;int ec=Math.min(4096,Math.max(0,s.readInt()));for(int i=0;i<ec;i++){String k=s.readUTF();EntityExtra e=new EntityExtra();e.read(s);ENTITY.put(k,e);}int bc=Math.min(8192,Math.max(0,s.readInt()));for(int i=0;i<bc;i++){String k=s.readUTF();BlockExtra b=new BlockExtra();b.read(s);BLOCK.put(k,b);}}catch(Throwable ignored){}}
    /**
     * Rewrites the whole file on each call; Files.newOutputStream truncates by default. The caps
     * of 4096 and 8192 match those in ensureLoaded, so a larger map drops its later entries.
     */
    private static synchronized void save(Object server){if(server==null)return;Path p=path(server);if(p==null)return;try{Files.createDirectories(p.getParent());try(DataOutputStream s=new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(p)))){s.writeInt(MAGIC);s.writeInt(VERSION);s.writeInt(Math.min(ENTITY.size(),4096));int i=0;for(Map.Entry<String,EntityExtra>e:ENTITY.entrySet()){if(i++>=4096)break;s.writeUTF(e.getKey());e.getValue().write(s);}s.writeInt(Math.min(BLOCK.size(),8192));i=0;for(Map.Entry<String,BlockExtra>e:BLOCK.entrySet()){if(i++>=8192)break;s.writeUTF(e.getKey());e.getValue().write(s);}}}catch(Throwable ignored){}}
    /**
     * The data file sits next to the path that the native historyPath returns.
     */
    private static Path path(Object server){try{Object p=invokeNative("historyPath",server);if(!(p instanceof Path))return null;return((Path)p).resolveSibling("clairsentience_forensics_v348.dat");}catch(Throwable t){return null;}}
    /**
     * Calls the first declared static method with this name and argument count, so overloads with
     * the same count are not told apart. It returns null on any failure, including a throw inside
     * the called method.
     */
    private static Object invokeNative(String name,Object... args){try{for(Method m:ClairsentienceNative.class.getDeclaredMethods())if(m.getName().equals(name)&&m.getParameterCount()==args.length){m.setAccessible(true);return m.invoke(null,args);}return null;}catch(Throwable t){return null;}}
    /**
     * Tries each name, first as a public or inherited no-argument method, then as a declared one,
     * and returns the first result that works.
     */
    private static Object invoke(Object target,String... names){if(target==null)return null;for(String n:names)try{Method m=target.getClass().getMethod(n);m.setAccessible(true);return m.invoke(target);}catch(Throwable t1){try{Method m=target.getClass().getDeclaredMethod(n);m.setAccessible(true);return m.invoke(target);}catch(Throwable ignored){}}return null;}
    /**
     * Calls the first public one-argument method with a matching name that succeeds.
     */
    private static Object invokeOneArg(Object target,Object arg,String... names){if(target==null)return null;for(String n:names)for(Method m:target.getClass().getMethods())if(m.getName().equals(n)&&m.getParameterCount()==1)try{m.setAccessible(true);return m.invoke(target,arg);}catch(Throwable ignored){}return null;}
    /**
     * Stops after the first successful call and does nothing when no method succeeds.
     */
    private static void invokeTwo(Object target,Object a,Object b,String... names){if(target==null)return;for(String n:names)for(Method m:target.getClass().getMethods())if(m.getName().equals(n)&&m.getParameterCount()==2)try{m.setAccessible(true);m.invoke(target,a,b);return;}catch(Throwable ignored){}}
    /**
     * field looks only at fields declared on the runtime class itself, not its superclasses; any
     * failure reads as null.
     */
    private static String fieldString(Object o,String n){Object v=field(o,n);return v==null?"":String.valueOf(v);} private static long fieldLong(Object o,String n){Object v=field(o,n);return v instanceof Number?((Number)v).longValue():0L;} private static double fieldDouble(Object o,String n){Object v=field(o,n);return v instanceof Number?((Number)v).doubleValue():0D;} private static Object field(Object o,String n){if(o==null)return null;try{Field f=o.getClass().getDeclaredField(n);f.setAccessible(true);return f.get(o);}catch(Throwable t){return null;}}
    /**
     * pretty drops the namespace and title-cases words; for example, "nms:fire_cast" becomes "Fire
     * Cast". trim returns the list itself when it is short enough, otherwise a copy of the first m
     * entries.
     */
    private static Integer intVal(Object v){return v instanceof Number?((Number)v).intValue():null;} private static boolean bool(Object v,boolean d){return v instanceof Boolean?(Boolean)v:d;} private static double num(Object v,double d){return v instanceof Number?((Number)v).doubleValue():d;} private static String str(Object v){return v==null?"":String.valueOf(v);} private static String fallback(String s,String d){return s==null||s.isBlank()?d:s;} private static String pretty(String s){if(s==null||s.isBlank())return"";String v=s.trim();int c=v.indexOf(':');if(c>=0&&c+1<v.length())v=v.substring(c+1);v=v.replace('_',' ');StringBuilder b=new StringBuilder();boolean u=true;for(char c2:v.toCharArray()){if(Character.isWhitespace(c2)){b.append(c2);u=true;}else{b.append(u?Character.toUpperCase(c2):c2);u=false;}}return b.toString();} private static <T>List<T>trim(List<T>in,int m){return in.size()<=m?in:new ArrayList<>(in.subList(0,m));}
}

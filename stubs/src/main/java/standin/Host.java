// Stand-in host: plays Fabric Loader and the game (an integrated server with one local client player) so that the mods
// start as they would in Minecraft 1.21.1; the player's input comes as lines on standard input (see README).
package standin;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.CobblemonItems;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PartyPosition;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.net.messages.server.storage.party.ReleasePartyPokemonPacket;
import com.cobblemon.mod.common.net.messages.server.storage.pc.ReleasePCPokemonPacket;
import com.cobblemon.mod.common.net.messages.server.trade.PerformTradePacket;
import com.cobblemon.mod.common.net.serverhandling.storage.party.ReleasePartyPokemonHandler;
import com.cobblemon.mod.common.net.serverhandling.storage.pc.ReleasePCPokemonHandler;
import com.cobblemon.mod.common.net.serverhandling.trade.PerformTradeHandler;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import me.lucko.fabric.api.permissions.v0.Permissions;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_4050;
import net.minecraft.class_4604;
import net.minecraft.class_898;
import net.minecraft.class_1657;
import net.minecraft.class_1755;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_1324;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3611;
import net.minecraft.class_3965;
import net.minecraft.class_364;
import net.minecraft.class_4184;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5134;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_7157;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_9779;
import net.minecraft.class_1802;
import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Each input line runs its command and then, unless the command reports that it ticked itself or
 * stopped, one tick: the client tick, the server tick, the Pokémon sync and the drawing, in that
 * order on the calling thread. In the game, the integrated server has its own thread and ticks
 * every 50 ms whether or not there is input, and the client draws many frames between ticks.
 */
public final class Host {
    private static final Map<String, String> EFFECT_NAMES = Map.of("field_5900", "dolphins_grace", "field_5902", "levitation",
            "field_5904", "speed", "field_5917", "haste", "field_5918", "fire_resistance", "field_5923", "water_breathing");
    private static final PacketSender SENDER = new PacketSender() {
    };
    private static final class_7157 REGISTRY_ACCESS = new class_7157() {
    };

    private record RenderContext(class_4587 matrixStack, class_4597 consumers, class_4184 camera,
            class_9779 tickCounter) implements WorldRenderContext {
    }

    private final Map<String, class_3222> others = new LinkedHashMap<>();
    private MinecraftServer server;
    private class_310 client;
    private class_3222 serverPlayer;
    private class_3244 serverHandler;
    private class_634 clientHandler;
    private List<String> lastFrame = List.of();
    private boolean stopping;
    private List<String> lastWorld = new ArrayList<>();
    private final Map<PokemonEntity, PokemonEntity> shownPokemon = new HashMap<>();

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        new Host().run(gameDir, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    private void run(Path gameDir, BufferedReader input) throws Exception {
        StandInLoader loader = StandInLoader.init(gameDir);
        for (var mod : loader.getAllMods()) {
            Console.print("host", "mod " + mod.getMetadata().getId() + " " + mod.getMetadata().getVersion().getFriendlyString());
        }
        Class.forName(class_1802.class.getName());
        Class.forName(CobblemonItems.class.getName());
        Class.forName(class_2246.class.getName());
        for (String name : loader.entrypoints("main")) {
            ((ModInitializer) Class.forName(name).getConstructor().newInstance()).onInitialize();
        }
        client = new class_310();
        for (String name : loader.entrypoints("client")) {
            ((ClientModInitializer) Class.forName(name).getConstructor().newInstance()).onInitializeClient();
        }
        ClientCommands.register(REGISTRY_ACCESS);
        server = new MinecraftServer(gameDir);
        CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().method_9235(), REGISTRY_ACCESS,
                class_2170.class_5364.field_25421);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        Console.print("host", "server started in " + gameDir);
        joinLocalPlayer();
        tick();
        String line;
        while (!stopping && (line = input.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Console.print("input", line);
            try {
                if (!handle(line)) {
                    tick();
                }
            } catch (RuntimeException e) {
                Console.print("host", "error: " + e);
                e.printStackTrace(System.out);
            }
        }
        leave(serverPlayer);
        if (!stopping) {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        Console.print("host", "server stopped");
    }

    private void joinLocalPlayer() {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        serverPlayer = new class_3222(server, server.method_30002(), profile);
        serverPlayer.method_5814(0.5D, 64.0D, 0.5D);
        server.method_3760().standinAdd(serverPlayer);
        serverHandler = new class_3244(serverPlayer);
        Network.connect(server, profile.getId());
        // As Cobblemon's server does at login: the client's Pokédex gets the player's saved records.
        CobblemonClient.INSTANCE.getClientPokedexData().getSpeciesRecords()
                .putAll(Cobblemon.INSTANCE.getPlayerDataManager().getPokedexData(profile.getId()).getSpeciesRecords());
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(serverHandler, SENDER, server);
        class_638 world = new class_638();
        client.field_1687 = world;
        class_746 player = new class_746(world, profile);
        player.method_5814(0.5D, 64.0D, 0.5D);
        world.method_8649(player);
        client.field_1724 = player;
        clientHandler = new class_634();
        client.standinNetworkHandler = clientHandler;
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(clientHandler, SENDER, client);
        Console.print("host", profile.getName() + " joined");
        Network.flush();
    }

    private void leave(class_3222 player) {
        if (player == serverPlayer) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(clientHandler, client);
            client.method_1507(null);
            client.standinNetworkHandler = null;
            Network.disconnect();
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(serverHandler, server);
        } else {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), server);
            Network.flush();
            class_1297 shown = client.field_1687.method_18470(player.method_5667());
            if (shown != null) {
                shown.method_31472();
            }
        }
        server.method_3760().standinRemove(player);
        player.method_31472();
        Console.print("host", player.method_7334().getName() + " left");
    }

    private void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        while (client.field_1690.field_1824.method_1436()) {
            client.field_1690.method_31043(client.field_1690.method_31044().method_31036());
        }
        client.field_1724.method_5773();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        Network.flush();
        server.standinTick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        Network.flush();
        trackPokemon();
        client.field_1687.standinTick();
        client.field_1773.method_3190(1.0F);
        renderEntities();
        class_332 hud = new class_332();
        HudRenderCallback.EVENT.invoker().onHudRender(hud, client.method_60646());
        // The provider here returns null for every layer, and this event fires after the HUD
        // callback. In the game, the world and this event with it are drawn before the HUD, into
        // real buffers.
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new RenderContext(new class_4587(), layer -> null,
                client.field_1773.method_19418(), client.method_60646()));
        lastWorld = new ArrayList<>();
        client.method_1561().standinDrawn.forEach(drawn -> lastWorld.add("drew " + drawn));
        client.field_1772.standinLabels.forEach(label -> lastWorld.add("label " + label));
        if (client.field_1755 != null) {
            class_332 frame = new class_332();
            // The screen is drawn with the mouse at 0,0 and a partial tick of 1, not with the
            // cursor position and frame delta the game passes.
            client.field_1755.method_25394(frame, 0, 0, 1.0F);
            lastFrame = frame.standinFrame;
        }
        Network.flush();
    }

    // As the server's entity tracker: a Pokémon out in the server world near the player is shown in the client world,
    // and goes from it with the server's.
    private void trackPokemon() {
        // The box reaches 64 blocks each way for every Pokémon, and only the position is copied.
        // The game's tracker uses a range per entity type, drops entities that leave it and also
        // syncs their data.
        for (class_1297 sent : serverPlayer.method_37908().method_8333(serverPlayer, serverPlayer.method_5829().method_1014(64.0D),
                PokemonEntity.class::isInstance)) {
            shownPokemon.computeIfAbsent((PokemonEntity) sent, serverEntity -> {
                PokemonEntity shown = new PokemonEntity(client.field_1687, serverEntity.getPokemon(), CobblemonEntities.POKEMON);
                client.field_1687.method_8649(shown);
                return shown;
            }).method_33574(sent.method_19538());
        }
        shownPokemon.entrySet().removeIf(pair -> {
            if (pair.getKey().method_31481()) {
                pair.getValue().method_31472();
            }
            return pair.getKey().method_31481();
        });
    }

    // As the world renderer: camera update, then each entity in the view frustum (the own player only in third person).
    private void renderEntities() {
        class_4184 camera = client.field_1773.method_19418();
        boolean thirdPerson = !client.field_1690.method_31044().method_31034();
        camera.method_19321(client.field_1687, client.field_1724, thirdPerson, false, 1.0F);
        class_243 pos = camera.method_19326();
        class_898 dispatcher = client.method_1561();
        // The field of view is fixed at 70 degrees and the far plane at 1024 blocks. The game
        // takes the field of view from the options and the far plane from the view distance.
        class_4604 frustum = new class_4604(new Matrix4f().rotation(new Quaternionf(dispatcher.method_24197()).conjugate()),
                new Matrix4f().perspective((float) Math.toRadians(70.0D), (float) client.method_22683().method_4486()
                        / client.method_22683().method_4502(), 0.05F, 1024.0F));
        frustum.method_23088(pos.field_1352, pos.field_1351, pos.field_1350);
        dispatcher.standinDrawn.clear();
        client.field_1772.standinLabels.clear();
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (dispatcher.method_3950(entity, frustum, pos.field_1352, pos.field_1351, pos.field_1350)
                    && (entity != client.field_1724 || thirdPerson || client.field_1724.method_6113())) {
                // The partial tick is always 1.0, so each entity is drawn at its end-of-tick
                // position and yaw. The game interpolates these from the previous tick.
                dispatcher.method_3954(entity, entity.method_23317() - pos.field_1352, entity.method_23318() - pos.field_1351,
                        entity.method_23321() - pos.field_1350, entity.method_5705(1.0F), 1.0F, new class_4587(), layer -> null,
                        dispatcher.method_23839(entity, 1.0F));
            }
        }
    }

    /** Runs one input line; returns true when it ran its own ticks. */
    private boolean handle(String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) {
                    tick();
                }
                return true;
            }
            case "key" -> {
                class_304.standinPress(words[1], true);
                tick();
                class_304.standinPress(words[1], false);
                return true;
            }
            case "type" -> {
                for (char c : line.substring(5).toCharArray()) {
                    screen().method_25400(c, 0);
                }
            }
            // Only the key-down event (action 1) is sent and no release follows, unlike a real key
            // press.
            case "press" -> client.field_1774.method_1466(0L, Integer.parseInt(words[1]), 0, 1, 0);
            case "click" -> {
                double x = Double.parseDouble(words[1]);
                double y = Double.parseDouble(words[2]);
                screen().method_25402(x, y, 0);
                if (client.field_1755 != null) { // a click may close the screen; the release then goes nowhere
                    client.field_1755.method_25406(x, y, 0);
                }
            }
            case "screen" -> printScreen();
            case "world" -> lastWorld.forEach(entry -> Console.print("world", entry));
            case "sleep" -> {
                class_3222 sleeper = words.length > 1 ? others.get(words[1]) : serverPlayer;
                // Only the sleeping pose is set, on both copies at once. The game's sleep also
                // needs a bed and records the sleeping position.
                sleeper.method_18380(class_4050.field_18078);
                client.field_1687.method_18470(sleeper.method_5667()).method_18380(class_4050.field_18078);
            }
            case "state" -> printState(words.length == 1 ? serverPlayer
                    : words[1].equals("client") ? client.field_1724 : others.get(words[1]));
            case "env" -> setFluid(words[1]);
            case "block" -> {
                class_2338 pos = new class_2338(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                // The block is set on the server and client worlds at once. In the game, the
                // client learns of it from a block update packet.
                for (var world : List.of(serverPlayer.method_37908(), client.field_1687)) {
                    world.standinSetBlock(pos, words[4].equals("sand") ? class_2246.field_10102 : class_2246.field_10124);
                }
            }
            case "op" -> serverPlayer.permissionLevel = Integer.parseInt(words[1]);
            case "perm" -> { // `perm <player> <node> allow|deny|unset`, as a permissions mod's command
                Permissions.standinSet(words[1].equals("Player") ? serverPlayer.method_5667() : others.get(words[1]).method_5667(),
                        words[2], words[3].equals("unset") ? null : words[3].equals("allow"));
                Console.print("host", "permission " + words[2] + " for " + words[1] + ": " + words[3]);
            }
            case "gamemode" -> {
                serverPlayer.setGameMode(words[1]);
                client.field_1724.setGameMode(words[1]);
            }
            case "dex" -> {
                Pokemon pokemon = PokemonProperties.parse(line.substring(4)).create();
                Cobblemon.INSTANCE.getPlayerDataManager().getPokedexData(serverPlayer.method_5667()).encounter(pokemon);
                CobblemonClient.INSTANCE.getClientPokedexData().encounter(pokemon);
                Console.print("host", "Pokédex: met " + line.substring(4));
            }
            case "hold" -> { // an item of an id not registered here (another mod's) is made as a plain item
                class_2960 id = class_2960.method_12829(words[1]);
                class_1792 item = class_7923.field_41178.method_10223(id);
                serverPlayer.method_5673(class_1304.field_6173, new class_1799(item != null ? item
                        : class_2378.method_10230(class_7923.field_41178, id, new class_1792()), words.length > 2 ? Integer.parseInt(words[2]) : 1));
            }
            case "catch" -> { // `catch <species> [properties]`: the Pokémon joins the party when a slot is free
                PartyPosition free = Cobblemon.INSTANCE.getStorage().getParty(serverPlayer).getFirstAvailablePosition();
                if (free != null) {
                    Cobblemon.INSTANCE.getStorage().getParty(serverPlayer).set(free, PokemonProperties.parse(line.substring(6)).create());
                }
                Console.print("host", "party holds " + Cobblemon.INSTANCE.getStorage().getParty(serverPlayer).occupied() + " Pokémon");
            }
            case "battle" -> { // `battle` starts one with the party, `battle end` ends it, `battle faint` ends it lost
                PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(serverPlayer);
                if (words.length > 1 && battle != null) {
                    if (words[1].equals("faint")) { // the Pokémon out faints, as an opponent's move would leave it
                        battle.getActivePokemon().forEach(active -> active.getBattlePokemon().getOriginalPokemon().setCurrentHealth(0));
                    }
                    BattleRegistry.closeBattle(battle);
                }
                Console.print("host", words.length == 1 ? "battle started: " + BattleRegistry.startBattle(serverPlayer)
                        : words[1].equals("faint") ? "battle lost: the Pokémon out fainted" : "battle ended");
            }
            case "evolve" -> { // `evolve <slot> <species>`: the party Pokémon evolves; the Pokédex then knows the new species
                Pokemon evolved = partySlot(words[1]);
                evolved.setSpecies(PokemonSpecies.getByName(words[2]));
                Cobblemon.INSTANCE.getPlayerDataManager().getPokedexData(serverPlayer.method_5667()).encounter(evolved);
                CobblemonClient.INSTANCE.getClientPokedexData().encounter(evolved);
                Console.print("host", "party slot " + words[1] + " evolved into " + evolved.getSpecies().getName());
            }
            case "stop" -> { // the server stops with the player still online (a dedicated server's /stop); input ends here
                ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
                stopping = true;
                return true;
            }
            case "wait" -> Thread.sleep(Long.parseLong(words[1])); // real time passes (the mod keeps wall-clock timers)
            case "release" -> { // `release <slot> [pc]`: the client asks to release a party (or PC) Pokémon
                if (words.length > 2) {
                    // The handler gets the packet object directly on this thread. It is never
                    // encoded or sent over a connection, as a client's packet would be.
                    ReleasePCPokemonHandler.INSTANCE.handle(new ReleasePCPokemonPacket(partySlot(words[1]).getUuid()), server, serverPlayer);
                } else {
                    ReleasePartyPokemonHandler.INSTANCE.handle(new ReleasePartyPokemonPacket(partySlot(words[1]).getUuid(),
                            new PartyPosition(Integer.parseInt(words[1]) - 1)), server, serverPlayer);
                }
                Console.print("host", "party holds " + Cobblemon.INSTANCE.getStorage().getParty(serverPlayer).occupied() + " Pokémon");
            }
            case "trade" -> PerformTradeHandler.INSTANCE.handle(new PerformTradePacket(partySlot(words[1]).getUuid()), server, serverPlayer);
            case "join" -> joinOther(words[1], words.length > 4 ? new class_243(Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4])) : new class_243(2.5D, 64.0D, 0.5D));
            case "leave" -> leave(others.remove(words[1]));
            case "look" -> {
                // Both copies turn at once. The game's client would instead send its rotation to
                // the server in a movement packet.
                for (class_1297 player : List.of(serverPlayer, client.field_1724)) {
                    player.method_36456(Float.parseFloat(words[1]));
                    player.method_36457(Float.parseFloat(words[2]));
                }
            }
            case "use" -> Console.print("host", "use " + words[1] + ": " + UseEntityCallback.EVENT.invoker().interact(serverPlayer,
                    serverPlayer.method_37908(), class_1268.field_5808, others.get(words[1]), null));
            case "attack" -> {
                serverPlayer.method_7324(others.get(words[1]));
                Console.print("host", "attack " + words[1] + ": health " + others.get(words[1]).method_6032());
            }
            case "shoot" -> {
                class_1297 arrow = new class_1811().shoot(serverPlayer.method_37908(), serverPlayer, class_1799.field_8037, class_1799.field_8037);
                Console.print("host", "shot from y=" + String.format("%.2f", arrow.method_23318()) + " (eyes at y="
                        + String.format("%.2f", serverPlayer.method_23320()) + ")");
            }
            case "useitem" -> { // the held item is used: an empty bucket raycasts for what it aims at
                class_3965 hit = serverPlayer.method_6047().method_7909() instanceof class_1755 bucket
                        ? bucket.use(serverPlayer.method_37908(), serverPlayer) : null;
                Console.print("host", hit == null ? "use item: nothing happens" : "use item: " + hit.method_17783() + " "
                        + hit.method_17777().method_23854() + " " + hit.method_17780() + " at " + String.format("%.2f %.2f %.2f",
                        hit.method_17784().field_1352, hit.method_17784().field_1351, hit.method_17784().field_1350));
            }
            case "interact" -> { // the player uses a block: the server checks the reach first, with one block to spare
                class_2338 pos = new class_2338(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                Console.print("host", "interact " + pos.method_23854() + ": " + (serverPlayer.method_56093(pos, 1.0D) ? "allowed" : "refused"));
            }
            case "throw" -> { // a Poké Ball is thrown; the stand-in's ball does not fly: it is printed where it starts and taken away
                CobblemonItems.POKE_BALL.throwPokeBall(serverPlayer.method_37908(), serverPlayer);
                for (class_1297 ball : serverPlayer.method_37908().method_8333(serverPlayer, serverPlayer.method_5829().method_1014(16.0D),
                        EmptyPokeBallEntity.class::isInstance)) {
                    Console.print("host", "Poké Ball starts at " + String.format("%.2f %.2f %.2f", ball.method_23317(), ball.method_23318(),
                            ball.method_23321()) + " (eyes at y=" + String.format("%.2f", serverPlayer.method_23320()) + ")");
                    ball.method_31472();
                }
            }
            case "challenge" -> { // Cobblemon checks that the challenged player is within its range, 10 blocks here
                boolean near = PlayerExtensionsKt.canInteractWith(serverPlayer, others.get(words[1]), 10.0F);
                Console.print("host", "challenge " + words[1] + ": " + (near ? "allowed" : "refused"));
            }
            case "move" -> {
                client.field_1724.field_3913.field_3905 = Float.parseFloat(words[1]);
                client.field_1724.field_3913.field_3907 = Float.parseFloat(words[2]);
                client.field_1724.field_3913.field_3904 = words.length > 3 && words[3].equals("jump");
            }
            default -> {
                if (line.startsWith("/")) {
                    command(line.substring(1));
                } else {
                    Console.print("host", "unknown input: " + line);
                }
            }
        }
        return false;
    }

    private Pokemon partySlot(String slot) {
        return Cobblemon.INSTANCE.getStorage().getParty(serverPlayer).get(Integer.parseInt(slot) - 1);
    }

    private class_437 screen() {
        if (client.field_1755 == null) {
            throw new IllegalStateException("no screen is open");
        }
        return client.field_1755;
    }

    private void command(String input) {
        String root = input.split(" ", 2)[0];
        try {
            if (ClientCommands.dispatcher().getRoot().getChild(root) != null) {
                ClientCommands.dispatcher().execute(input, ClientCommands.source());
            } else {
                server.method_3734().method_9235().execute(input, serverPlayer.method_5671());
            }
        } catch (CommandSyntaxException e) {
            Console.print("error", e.getMessage());
        }
    }

    private void joinOther(String name, class_243 pos) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        class_3222 other = new class_3222(server, server.method_30002(), profile);
        other.method_33574(pos);
        server.method_3760().standinAdd(other);
        others.put(name, other);
        // The other player has no client or connection of its own. The JOIN event gets a fresh
        // handler, and the client world only gets a copy placed at the same spot.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(other), SENDER, server);
        class_742 shown = new class_742(client.field_1687, profile);
        shown.method_33574(pos);
        client.field_1687.method_8649(shown);
        Console.print("host", name + " joined");
    }

    private void setFluid(String kind) {
        class_3611 fluid = switch (kind) {
            case "water" -> class_3611.WATER;
            case "lava" -> class_3611.LAVA;
            default -> class_3611.EMPTY;
        };
        for (var world : List.of(serverPlayer.method_37908(), client.field_1687)) {
            for (int dy = -1; dy <= 2; dy++) {
                class_2338 pos = class_2338.method_49637(serverPlayer.method_23317(), serverPlayer.method_23318() + dy,
                        serverPlayer.method_23321());
                world.standinSetFluid(pos, fluid);
            }
            if (kind.equals("ground")) {
                world.standinSetBlock(class_2338.method_49637(serverPlayer.method_23317(), serverPlayer.method_23318() - 1,
                        serverPlayer.method_23321()), class_2246.field_10102);
            }
        }
        Console.print("host", "the player now stands in " + kind);
    }

    private void printScreen() {
        class_437 open = client.field_1755;
        Console.print("screen", open == null ? "no screen" : open.getClass().getSimpleName() + " " + open.field_22789 + "x" + open.field_22790);
        if (open == null) {
            return;
        }
        for (String entry : lastFrame) {
            Console.print("frame", entry);
        }
        for (class_364 child : open.standinChildren()) {
            if (child instanceof class_339 widget) {
                Console.print("widget", "[" + widget.method_25369().getString() + "] " + widget.method_46426() + ","
                        + widget.method_46427() + " " + widget.method_25368() + "x" + widget.method_25364()
                        + (widget.field_22763 ? " active" : " inactive") + (widget.field_22764 ? "" : " hidden"));
            }
        }
    }

    private void printState(class_1657 player) throws IllegalAccessException {
        if (player == null) {
            Console.print("state", "no such player");
            return;
        }
        String name = player.method_7334().getName() + (player == client.field_1724 ? " (client)" : "");
        Console.print("state", name + " pos=" + String.format("%.2f %.2f %.2f", player.method_23317(), player.method_23318(),
                player.method_23321()) + " pose=" + player.method_18376() + " size=" + player.method_17681() + "x"
                + player.method_17682() + " eye=" + player.method_18381(player.method_18376()) + " step=" + player.method_49476()
                + " box=" + player.method_5829());
        Console.print("state", name + " abilities allowFlying=" + player.method_31549().field_7478 + " flying="
                + player.method_31549().field_7479 + " creative=" + player.method_7337());
        List<String> effects = new ArrayList<>();
        for (Field field : class_1294.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof class_6880<?> entry) {
                @SuppressWarnings("unchecked")
                class_1293 effect = player.method_6112((class_6880<class_1291>) entry);
                if (effect != null) {
                    effects.add(EFFECT_NAMES.getOrDefault(field.getName(), field.getName()) + " amplifier=" + effect.method_5578() + " duration=" + effect.method_5584());
                }
            }
        }
        Console.print("state", name + " effects " + effects);
        class_1324 speed = player.method_5996(class_5134.field_23719);
        Console.print("state", name + " movementSpeed=" + speed.method_6194() + " modifiers=" + speed.method_6195());
        Console.print("state", name + " vehicle=" + (player.method_5854() == null ? "none" : player.method_5854().method_5477().getString())
                + " passengers=" + player.method_5685().stream().map(p -> p.method_5477().getString()).toList());
    }
}

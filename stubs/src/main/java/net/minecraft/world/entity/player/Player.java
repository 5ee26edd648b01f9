// Stand-in for the host class net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import org.jetbrains.annotations.Nullable;

/**
 * A person in the world: inventory, abilities, the open menu, and the messages shown to them (kept in order, so a
 * caller can read them).
 */
public abstract class Player extends LivingEntity {
    private static final ResourceKey<DamageType> PLAYER_ATTACK =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("player"));

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final String name;
    private final List<Component> messages = new ArrayList<>();
    @Nullable
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        this.uuid = uuid;
        this.name = name;
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public Component getName() { return Component.literal(name); }
    public boolean isLocalPlayer() { return false; }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items.set(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    /** Opens a menu; only the server player has menus to open. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) { return OptionalInt.empty(); }

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    /** Throws the stack from the player's eyes (it lands as an item entity on the server). */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty() || level().isClientSide) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }

    /** Eye height of a standing or a sneaking player. */
    @Override
    public float getEyeHeight() { return isShiftKeyDown() ? 1.27F : 1.62F; }

    /** Shift held: the secondary use of items and blocks. */
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    @Override
    public boolean isInvulnerableTo(DamageSource source) { return super.isInvulnerableTo(source) || abilities.invulnerable; }

    /** A player who holds shift while riding gets off (on the server). */
    @Override
    public void rideTick() {
        if (!level().isClientSide && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            return;
        }
        super.rideTick();
    }

    /** Right-clicks an entity with the item in {@code hand}. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        if (isSpectator()) return InteractionResult.PASS;
        return entity.interact(this, hand);
    }

    /** Left-clicks an entity: it takes one point of player-attack damage. */
    public void attack(Entity target) {
        if (target.isAttackable()) target.hurt(new DamageSource(new Holder.Reference<>(PLAYER_ATTACK,
                new DamageType("player", 0.1F)), this, this), 1.0F);
    }

    public void displayClientMessage(Component message, boolean actionBar) { messages.add(message); }

    @Override
    public void sendSystemMessage(Component message) { messages.add(message); }

    /** Every message shown to this player so far (chat and action bar), oldest first. */
    public List<Component> receivedMessages() { return messages; }
}

// Stand-in host: what the Minecraft stand-ins' containers share (player inventory, chest, barrel): slots holding
// live stacks, an empty stack where nothing is.
package standin.world;

public class Slots {
    private final Stack[] stacks;
    boolean removed;

    protected Slots(int size) {
        stacks = new Stack[size];
        for (int slot = 0; slot < size; slot++) {
            stacks[slot] = Registry.empty();
        }
    }

    /**
     * Whether the level has dropped this block entity, its block being replaced.
     */
    public final boolean removed() {
        return removed;
    }

    public final int size() {
        return stacks.length;
    }

    public final Stack at(int slot) {
        return stacks[slot];
    }

    public final void put(int slot, Stack stack) {
        stacks[slot] = stack;
    }

    /**
     * Takes up to count items out of the slot and returns them as a new stack.
     */
    public final Stack split(int slot, int count) {
        Stack stack = stacks[slot];
        int taken = Math.min(count, stack.amount());
        Stack removed = stack.duplicate(taken);
        stack.setAmount(stack.amount() - taken);
        return removed;
    }

    /**
     * Moves as much of the stack as fits into slots from..to-1, topping up matching stacks first,
     * then filling empty slots. The stack keeps what did not fit.
     */
    public final void receive(Stack stack, int from, int to) {
        for (int slot = from; slot < to && !stack.blank(); slot++) {
            Stack stored = stacks[slot];
            if (!stored.blank() && stored.sameKind(stack)) {
                int moved = Math.min(stack.amount(), stack.kind().maxStack() - stored.amount());
                if (moved > 0) {
                    stored.setAmount(stored.amount() + moved);
                    stack.setAmount(stack.amount() - moved);
                }
            }
        }
        for (int slot = from; slot < to && !stack.blank(); slot++) {
            if (stacks[slot].blank()) {
                int moved = Math.min(stack.amount(), stack.kind().maxStack());
                stacks[slot] = stack.duplicate(moved);
                stack.setAmount(stack.amount() - moved);
            }
        }
    }
}

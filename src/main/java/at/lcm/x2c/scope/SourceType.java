package at.lcm.x2c.scope;

/**
 * Kind of a scope source as the target's scope block receives it with each channel and the
 * trigger (see Scope for the message layout).
 */
enum SourceType {

    ADDRESS((short) 0),
    CONTROL_BLOCK((short) 1),
    INPORT_BLOCK((short) 2),
    OUTPORT_BLOCK((short) 3);

    private final short identifier;

    SourceType(short identifier) {
        this.identifier = identifier;
    }

    short getIdentifier() {
        return identifier;
    }
}

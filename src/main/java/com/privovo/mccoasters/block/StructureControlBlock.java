package com.privovo.mccoasters.block;

/** Marker interface. */
public interface StructureControlBlock {}

/*
 * Provides the built-in cart models that coasters use when they have no custom design. Most carts
 * are decoded from Base64 run-length voxel strings and given a fixed palette, seat list and
 * construction values. The wide and medium wooden carts are instead drawn box by box with
 * VoxelBuilder. defaultFor picks a model from a coaster type's track style and gauge and caches it
 * per (type, inverted) key, and defaultCollisionBox caches the box taken from that same cached
 * cart. byName builds a name index once from all(), which decodes a fresh set of carts each time
 * it is called.
 */
package com.privovo.mccoasters.entity;

import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TrackStyle;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static-only holder: every model is produced by a private factory method, and the public entry
 * points only choose, cache or list those results.
 */
public final class CartDesignPresets {
    private CartDesignPresets() {}

    /**
     * Keyed by type.ordinal() * 2 plus 1 when inverted, so each (type, inverted) pair gets its own
     * slot; the concurrent map lets computeIfAbsent run from several threads.
     */
    private static final Map<Long, CartDesign> CACHE = new ConcurrentHashMap<>();
    /**
     * Uses the same key scheme as CACHE, so a box entry always belongs to the cart cached under
     * the same key.
     */
    private static final Map<Long, CartDesign.CollisionBox> BOX_CACHE = new ConcurrentHashMap<>();
    /**
     * Written only after the map is completely filled, so through the volatile field a reader sees
     * either null or a full index; first calls that race may each build a map, and the last one
     * written stays.
     */
    private static volatile Map<String, CartDesign> byNameMap;

    // Base64-encoded run-length voxel data for the built-in carts.
    private static final String DEFAULTCARNARROW_RLE = "/wDkAAEEBAABBGoAAQQEAAEE6gABAQQAAQFqAAEBBAABAZwAAgQOAAIECwADAgIEAwIHAAQCAgQEAgYABAICBAQCBgAEAgIEBAIGAAQCAgQEAgYABAICBAQCBgAEAgIEBAIGAAQCAgQEAgYABAICBAQCBgAEAgIEBAIGAAQCAgQEAgYABAICBAQCBgAEAgIEBAIHAAMCAgQDAksAAgQMAAICAgQCAgkACAIHAAoCBgAKAgUADAIEAAwCBAAMAgQADAIEAAwCBAAMAgQADAIEAAwCBAAMAgQADAIEAAwCBAAMAgQADAIEAAUCAgQFAgkAAgQOAAIELAAGAQkAAQEGAAEBBwABAQgAAQEGAAEBCAABAQUAAgEIAAIBBAABAQoAAQEEAAEBCgIBAQQAAQEKAgEBBAABAQoCAQEEAAEBCgUBAQQAAQEKAAEBBAABAQoAAQEEAAEBCgABAQQAAQEKAgEBBAABAQoCAQEEAAEBCgIBAQQAAQEKAgEBBAAMAUcABgMJAAEDBgABAwcAAQMIAAEDBgABAwgAAQMFAAIDCAACAwQAAQMKAAEDBAABAwoCAQMEAAEDCgIBAwQAAQMKAgEDBAABAwoFAQMEAAEDCgABAwQAAQMKAAEDBAABAwoAAQMEAAEDCgIBAwQAAQMKAgEDBAABAwoCAQMEAAEDCgIBAwQADANHAAYBCQAIAQcAAQEIAAEBBgABAQgAAQEFAAIBCAACAQQAAQEKAAEBBAABAQoAAQEEAAEBCgABAQQAAQEKAAEBBAABAQoAAQEEAAEBCgABAQQAAQEKAAEBBAABAQoAAQEEAAEBCgABAQQAAQEKAAEBBAABAQoAAQEEAAEBCgABAQQADAFYAAQBCgAIAQgACAHWAAwB/wBWAAoB/wBZAAYB/wBdAAIBKQA=";
    private static final String DEFAULTCARMEDIUM_RLE = "/wD/AKMAAgQIAAIElQACBAgAAgT/AE4AAQQKAAEElQABBAoAAQT/AE4AAQUKAAEFlQABBQoAAQXfAAIEEAAFAQIEBQEKAAYBAgQGAQgABwECBAcBBgAIAQIECAEFAAQBCgQEAQQABAEBBAQBAgQEAQEEBAEDAAQBAQQEAQIEBAEBBAQBAwAEAQEEBAECBAQBAQQEAQMABAEBBAQBAgQEAQEEBAEDAAQBAQQEAQIEBAEBBAQBAwAEAQEEBAECBAQBAQQEAQMABQEKBAUBAwAJAQIECQEDAAkBAgQJAQQACAECBAgBDQACBFoAAgQVAAIEDwAOAQgAEAEGABIBBAAUAQMAFAECABYBAQAWAQEAFgEBABYBAQAWAQEAFgEBABYBAQAWAQEAFgEBABYBAQAWAQIAFAEMAAIEFQACBFgABgINAA4CBwACAg4AAgIEAAECEgABAgMAAQISAAECAgABAhQAAQIBAAECFAEBAgEAAQIUAQECAQABAhQBAQIBAAECFAUBAgEAAQIUAAECAQABAhQAAQIBAAECFAABAgEAAQIUAQECAQABAhQBAQIBAAECFAEBAgIAFAKQAA4DBwACAw4AAgMEAAEDEgABAwMAAQMSAAEDAgABAxQAAQMBAAEDAQEDAAIBAwACAQMAAgEDAAEBAQMBAAEDAQEDAAIBAwACAQMAAgEDAAEBAQMBAAEDAQEDAAIBAwACAQMAAgEDAAEBAQMBAAEDFAUBAwEAAQMUAAEDAQABAxQAAQMBAAEDFAABAwEAAQMBAQMAAgEDAAIBAwACAQMAAQEBAwEAAQMBAQMAAgEDAAIBAwACAQMAAQEBAwEAAQMBAQMAAgEDAAIBAwACAQMAAQEBAwIAFAOmABACBgABAhAAAQIEAAECEgABAgIAAQIUAAECAQABAhQAAQIBAAECFAABAgEAAQIUAAECAQABAhQAAQIBAAECFAABAgEAAQIUAAECAQABAhQAAQIBAAECFAABAgEAAQIUAAECAQACAhIAAgICABQC/wDQAAECEgABAgMAFAL/AOsADAL/APMABAJOAA==";
    private static final String DEFAULTWIDE_RLE = "/wBuAAIEDgACBP8ATwACBA4AAgT/AP8A/wCNAAEEEAABBP8ATwABBBAAAQT/AP8A/wCNAAEFEAABBf8ATwABBRAAAQX/AP8A/wCNAAEEEAABBRoAAQQrAAEEKwABBCsAAQQrAAEEKwABBCsAAQQrAAEFEAABBf8A/wA0AAIEKgACBCoAAgQaABABAgQQAQgAEgECBBIBBgASAQIEEgEGABIBAgQSAQUAEwECBBMBBAALAREEDAEEAAsBAQQHAQIEBwEBBAsBBAALAQEEBwECBAcBAQQLAQQACwEBBAcBAgQHAQEECwEEAAsBAQQHAQIEBwEBBAsBBAALAQEEBwECBAcBAQQLAQQACwEBBAcBAgQHAQEECwEEAAsBAQQHAQIEBwEBBAsBBAAMARAEDAEEABMBAgQTAQQAEwECBBMBBQASAQIEEgEYAAIEKgACBCoAAgQqAAIEKgACBCoAAgQqAAIEKgACBMoAIgIIAAICIgECAgUAKAEEACgBAwAqAQIAKgECACoBAgAqAQIAKgECACoBAgAqAQIAKgECACoBAgAqAQIAKgECACoBAgAqAQIAKgECACoBAwAoARYABAEpAAIBKgACAf8AIwAiAwgAAgMiBQIDBQABAgIFIgACBQECBAABAgEFJAABBQECAwABAgEFJgABBQECAgABAigBAQICAAECKAEBAgIAAQIoAQECAgABAigFAQICAAECAQUmAAEFAQICAAECAQUmAAEFAQICAAECAQUmAAEFAQICAAECKAEBAgIAKgECACoBAgAqAQIAKgECACoBAgAqAQIAKgECACoBAwAoARcAAgH/ACMAIgIIAAICIgACAgUAAQMmAAEDBAABAyYAAQMDAAEDKAABAwIAAQMBAQMAAgEDAAIBAwACAQMAAgEDAAIBAwACAQMAAgEDAAEBAQMCAAEDAQEDAAIBAwACAQMAAgEDAAIBAwACAQMAAgEDAAIBAwABAQEDAgABAwEBAwACAQMAAgEDAAIBAwACAQMAAgEDAAIBAwACAQMAAQEBAwIAAQMoBQEDAgABAwEFJgABBQEDAgABAwEFJgABBQEDAgABAwEFJgABBQEDAgABAigBAQICAAECKAEBAgIAAQIoAQECAgABAigFAQICAAECAQUmAAEFAQICAAECAQUmAAEFAQICAAECAQUmAAEFAQICAAECKAEBAgIAAQIoAQECAgAqAQMAKAH/AGUAAQImAAECBAABAiYAAQIDAAECKAABAgIAAQIoAAECAgABAigAAQICAAECKAABAgIAAQIoAAECAgABAigAAQICAAECKAABAgIAAQMBBSYAAQUBAwIAAQMBAQMAAgEDAAIBAwACAQMAAgEDAAIBAwACAQMAAgEDAAEBAQMCAAEDAQEDAAIBAwACAQMAAgEDAAIBAwACAQMAAgEDAAIBAwABAQEDAgABAwEBAwACAQMAAgEDAAIBAwACAQMAAgEDAAIBAwACAQMAAQEBAwIAAQMlBQEAAgUBAwIAAQMBBSYAAQUBAwIAAQMBBSYAAQUBAwIAAQMBBSYAAQUBAwIAAQMoAQEDAgABAigBAQICAAICJgECAgMAKAL/AP8AxQABAigAAQICAAECKAABAgIAAQIoAAECAgABAigAAQICAAECKAABAgIAAQIoAAECAgABAigAAQICAAECKAABAgIAAQIoAAECAgABAwEFJgABAQEDAgABAwEFJgABAQEDAgACAyYAAgMDACgD/wD/AP8A/wAnAAECKAABAgIAAQIoAAECAgABAigAAQICAAICJgACAgMAKAL/AP8A/wD/AP8AhwA=";
    private static final String WOODENNARROW_RLE = "/wD/AP8A/wCHAAEFAgABBAQAAQQCAAEFBgABBQoAAQUGAAEFCgABBTwAAQUKAAEFBgABBQoAAQUGAAEFAgABBAQAAQQCAAEF/wBLAAEFAgABBgQAAQYCAAEFBgABBwEFCAABBQEHBgABBQoAAQU8AAEFCgABBQYAAQcBBQgAAQUBBwYAAQUCAAEGBAABBgIAAQX1AAIFEAACBRAAAgUNAAMGAgUDBgkABAYCBQQGBwABBQQGAgUEBgEFBgABBQQGAgUEBgEFBgABBQQGAgUEBgEFBwAEBgIFBAYIAAQGAgUEBggABAYCBQQGBwABBQQGAgUEBgEFBgABBQQGAgUEBgEFBgABBQQGAgUEBgEFBwAEBgIFBAYJAAMGAgUDBg0AAgUQAAIF0QAMBAYAAQQBAwECAgMCAgIDAQIBAwEEBgABBAEDAQICAwICAgMBAgEDAQQGAAEEAQMBAgIDAgICAwECAQMBBAYAAQQBAwECAgMCAgIDAQIBAwEEBgABBAEDAQICAwICAgMBAgEDAQQGAAEEAQMBAgIDAgICAwECAQMBBAYAAQQBAwECAgMCAgIDAQIBAwEEBgABBAEDAQICAwICAgMBAgEDAQQGAAEEAQMBAgIDAgICAwECAQMBBAYAAQQBAwECAgMCAgIDAQIBAwEEBgABBAEDAQICAwICAgMBAgEDAQQGAAEEAQMBAgIDAgICAwECAQMBBAYAAQQBAwECAgMCAgIDAQIBAwEEBgAMBN4AAQQKAwEEBgABAwoAAQMGAAEDCgABAwYAAQMKAAEDBgABAwoAAQMGAAEDAQABAgIDAgACAwECAQABAwYAAQMBAAECAgMCAAIDAQIBAAEDBgABAwoAAQMGAAEDCgABAwYAAQMKAAEDBgABAwoAAQMGAAEDAQABAgIDAgACAwECAQABAwYAAQMBAAECAgMCAAIDAQIBAAEDBgABAwoAAQMGAAEECgIBBN4AAQQKAwEEBgABAgoAAQIGAAECCgABAgYAAQIKAAECBgABAgoAAQIGAAECCgABAgYAAQIKAAECBgABAgoAAQIGAAECCgABAgYAAQIKAAECBgABAgoAAQIGAAECCgABAgYAAQIKAAECBgABAgoAAQIGAAEECgMBBN4AAQQKAgEEBgABAgoAAQIGAAECCgABAgYAAQIKAAECBgABAgoAAQIGAAECCgABAgYAAQIKAAECBgABAgoAAQIGAAECCgABAgYAAQIKAAECBgABAgoAAQIGAAECCgABAgYAAQIKAAECBgABAgoAAQIGAAEECgIBBN4AAQQKAwEEBgABAwoAAQMGAAEDCgABAwYAAQMKAAEDBgABAwoAAQMGAAEDCgABAwYAAQMKAAEDBgABAwoAAQMGAAEDCgABAwYAAQMKAAEDBgABAwoAAQMGAAEDCgABAwYAAQMKAAEDBgABAwoAAQMGAAEECgMBBN4AAQQKAAEE8AABBAoAAQTeAAEECgABBPAAAQQKAAEE3gABBwoAAQfwAAEHCgABB10A";
    private static final String SINGLERAILCART_RLE = "/wD/AEwAAQQFAAEEAgABBAUAAQQCAAEEBQABBAwAAQcBBgEAAQYBBwQAAQcDAAEHBAABBwEGAQABBgEHDAABBAUAAQQCAAEEBQABBAIAAQQFAAEEUwABBAEGAwABBgEEAgABAgEGAwABBgECAgABBAEGAwABBgEECwABAQEGAwABBgEBAgABAQEGAwABBgEBAgABAQEGAwABBgEBCwABBAEGAwABBgEEAgABAgEGAwABBgECAgABBAEGAwABBgEEOwABBggAAQYIAAEGBQABBAIAAQYCAAEEAgABBAEAAwYBAAEEAgABBAEBAwUBAQEEAgABAQEEAwUBBAEBAgABAQEEAwUBBAEBAgABAQEEAwUBBAEBAgABAQEEAwUBBAEBAgABAQEEAwUBBAEBAgACBAMFAgQCAAEEAQEDBgEBAQQCAAEEAQABBQEGAQUBAAEEBQABBggAAQY1AAECBwADAQYAAwEGAAMBBAAHAQIAAQIBAQMDAQEBAgIAAQIBAQMDAQEBAgIAAQIBAQMDAQEBAgIAAQIBAQMDAQEBAgIAAQIBAQMDAQEBAgIAAQIBAQMDAQEBAgIABwEEAAMBBwABAT4AAQIHAAMHBgADAQYAAwEEAAcBAgACAQMDAgECAAIBAwMCAQIAAgEDAwIBAgACAQMDAgECAAIBAwMCAQIAAgEDAwIBAgAHAQQAAwEHAAEBWAADAQUABQEDAAIBAwMCAQIAAgEDAwIBAgACAQMDAgECAAIBAwMCAQIAAgEDAwIBAgACAQMDAgEDAAUBBQADAWgABQEyAAMDBQAFAQYAAQGpAAMBsgABAf8A/wBPAA==";
    private static final String WINGCART_RLE = "/wD/AP8A/wD/AP8A/wDJAAIBCAACASQAAgEIAAIB5AACAQgAAgEkAAIBCAACAf8A/wD/AIcAAQMKAAEDJAABAwoAAQMkAAEDCgABAyQAAQMKAAEDJAABAwoAAQMkAAEDCgABAyQAAQMKAAEDJAABAwoAAQP/AP8A/wDoAAoBJQAMASQADAElAAoB/wD/AP8ALQACBS4AAgUuAAIFLgACBS4AAgUuAAIFKgAEAQIFBAElAAUBAgUFASQABQECBQUBJQAEAQIFBAEqAAIFLgACBS4AAgX/AP8A/wAhAAgBEgAIAQ4ACAEHAAECAgQBAgcACAEPAAYBCAABAgIEAQIIAAYBEQAHAQYAAQICBAECBgAHARUAGAEbABIBJQABBAIAAQQrAAEEBAABBP8A/wD/AF0AAQIBBAIAAQQBAh8AAgEJAAECAQQCAAEEAQIJAAIBFAACAQkAAQIEAAECCQACARIABgEGAAICBAACAgYABgERAAcBBAABAgEIBAABCAECBAAHARUACAEDAgIBAwIIARsABQEDAgIBAwIFASMAAgIEAAICKAABBAYAAQT/AP8A/wArAAIEBAACBCgAAQIGAAECKAABAgYAAQInAAICBgACAhsABgEFAAECAQgGAAEIAQIFAAYBGwABAgEIBgABCAECJgABAggAAQImAAECCAABAiYAAQQIAAEE/wD/AP8AiQABBAgAAQQlAAEEAQIIAAECAQQkAAICCAACAiQAAQIKAAECJAABAgoAAQIkAAEECgABBCQAAQQKAAEE/wD/AP8A/wAXAAEEAQIKAAECAQQiAAEEAQIKAAECAQQiAAEEDAABBP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wDUAA==";
    private static final String INVERTEDCART_RLE = "/wD/AP8A/wD/AP8A/wD/AP8A/wDDAAYB/AASAQYAEgEGABIBCgAKAQwADgEMAAoB/QACAQMAAgEDAAIBCQABARACAQEHABACCAADAQIEBgECBAMBCQAOAQ4ABgH8AAEBEAIBAQcAEAIJAAIBAgQGAQIEAgEMAAoB/wATABIBCgACBAYBAgQOAAIEBgECBP8ARwACBAYAAgQOAAIEBgACBP8ARwACBAYAAgQOAAIEBgACBP8ARwACBAYAAgQOAAIEBgACBP8ARwACBAYAAgQOAAIEBgACBP8ARwACBAYAAgQOAAIEBgACBP8ARwACBAYAAgQOAAIEBgACBP8ARwACBAYAAgQOAAIEBgACBP8ARwACBAYAAgQOAAIEBgACBP8ARwACBAYAAgQOAAIEBgACBM4AAQEIAAEBDQADAQYAAwEMAAMBBgADAQwAAwEGAAMBDAADAQYAAwEMAAEBAgQGAAIEAQEMAAEBAgQGAAIEAQEMAAMBBgADAQwAAwEGAAMBDQABAQgAAQFuAAEBCAABAQ0AAwEGAAMBCwAFAQQABQEKAAUBBAAFAQoABQEEAAUBCgAFAQQABQEKAAIBAgQBAQQAAQECBAIBCgACAQIEAQEEAAEBAgQCAQoABQEEAAUBCgAFAQQABQELAAMBBgADAQ0AAQEIAAEBKgACAxYAAgMRAAMBAgACAwIAAwELAAMBAwICAwEAAgIDAQoAAwEDAgIDAwIDAQoAAwEDAgIDAwIDAQoAAwEDAgIDAwIDAQoAAwEDAgIDAwIDAQoAAwEDAgIDAwIDAQoAAwEDAgIDAwIDAQoAAwEDAgIDAwIDAQoAAwEDAgIDAwIDAQoAAwEDAgIDAwIDAQsAAwECAAIDAgADAREAAgNbAAgCDQABAQIACAICAAEBCgABAQwFAQEKAAEBAgAIAgIAAQEKAAEBAgAIAgIAAQEKAAEBAgAIAgIAAQEKAAEBAgAIAgIAAQEKAAEBDAUBAQoAAQECAAgCAgABAQ0ACAK2AAEDCgABA2wAAQMKAAEDZgA=";
    private static final String FLUMECART_RLE = "/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8AfQABAQECAQELAAEBAQIBAQsAAQEBAgEBCwABAQECAQELAAEBAQIBAQsAAQEBAgEBCwABAQECAQELAAEBAQIBAQsAAwYLAAEBAQIBAQsAAQMBAgEBCwABAwECAQELAAEDAQEBAgsAAQMBAQECCwABAwEBAQILAAEDAQEBAgsAAQMBAQECCwABAwEBAQILAAEDAQEBAgsAAQMCAQsAAwYLAAEBAQMBAQsAAQEBAwEBCwABAQEDAQELAAEBAQMBAQsAAQEBAwEBCwABAQEDAQH5AAECAgEKAAEDAwEBBQkAAQMDAQEFCQABAwMBAQUJAAEDAwEBBQkAAQMDAQEFCQABAwMBAQUJAAEDAwEBBQkAAQMDAQEFCQABBgMBAQYJAAEDAwEBBQkAAQMEAQkAAQMEAQkAAQMEAQkAAQMEAQkAAQMEAQkAAQMEAQkAAQMEAQkAAQMEAQkAAQMEAQkAAQMDAQECCQABBgMBAQYJAAEDAwEBAgkAAQIDAQECCQABAgMBAQIJAAECAwEBAgkAAQIDAQECCQABAgMBAQIKAAICAQPdAAIBAQMKAAECAwEBAggABgEBBAcABgEBBAcABgEBBAcABgEBBAcABgEBBAcABgEBBAcABgEBBAcABgEBBAcAAQYFAQEGBwABAwUBAQQHAAEDBQEBBQcAAQMFAQEFBwABAwUBAQUHAAEDBQEBBQcAAQMFAQEFBwABAwYBBwABAwYBBwABAwYBBwABAgYBBwABAgYBBwABBgUBAQYHAAECBgEHAAEEBgEHAAEEBgEHAAEEBgEHAAEEBgEHAAEEBgEIAAECBAEKAAIBAQLPAAIBAQMKAAQBAQMIAAEDBQEBAwcAAQMFAAEDBwABAwUAAQMHAAEDBQABAwcAAQMFAAEDBwABAwUAAQMHAAEDBQABAQcAAQMFAAEBBwABBgUAAQYHAAECBQABAQcAAQIFAAEEBwABAgUAAQQHAAECBQABBAcAAQIFAAEEBwABAgUAAQQHAAECBQABBQcAAQIFAAEFBwABAgUAAQUHAAEEBQABBQcAAQQFAAEFBwABBgUAAQYHAAEEBQABBQcAAQEFAAEFBwABAQUAAQUHAAEBBQABBQcABgEBBQcABgEBBQgAAQIDAQEFCgABAQEEAQLPAAECAgEKAAQBAQIIAAECBgEHAAECBQABAQcAAQIFAAEBBwABAgUAAQEHAAECBQABAQcAAQIFAAEBBwABAgUAAQEHAAECBQABAQcAAQYFAAEGBwABBAUAAQEHAAEEBQABAQcAAQQFAAEBBwABBAUAAQEHAAEEBQABAQcAAQQFAAEBBwABBAUAAQQHAAEEBQABBAcAAQQFAAEEBwABAQUAAQQHAAEBBQABBAcAAQYFAAEGBwABAQUAAQQHAAEBBQABBAcAAQEFAAEEBwABBQUAAQQHAAEFBQEBBAcAAQUFAQEECAAFAQoAAgIBBd0AAQECAgoABQEJAAEBAwABAQkAAQEDAAEB/wA+AAUBCQAFAQoAAgUBBPkAAwELAAMB/wBOAAIBAQQLAAIBAQT/AP8A/wD/AP8A1QA=";
    private static final String BOATCART_RLE = "/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/ANEACAQNABIEBwAUBAYAFAQGABQEBgAUBAUAFgQEABYEBAAWBAQAFgQEABYEBAAWBAQAFgQEABYEBAAWBAQAFgQEABYEBAAWBAQAFgQEABYEBAAWBAQAFgQEABYEBAAWBAQAFgQEABYEBAAWBAQAFgQEABYEBAAWBAQAFgQEABYEBAAWBAQAFgQEABYEBAAWBAQAFgQEABYEBAAWBAQAFgQEABYEBAAWBG4AEgQHABQEBQAWBAQAFgQEABYEBAAWBAQAFgQEABYEAwABBBYDAQQCAAEEFgMBBAIAAQQWAwEEAgAYBAIAGAQCABgEAgAYBAIAAQQWAwEEAgABBBYDAQQCAAEEFgMBBAIAGAQCABgEAgAYBAIAGAQCAAEEFgMBBAIAAQQWAwEEAgABBBYDAQQCABgEAgAYBAIAGAQCABgEAgABBBYDAQQCAAEEFgMBBAIAAQQWAwEEAgAYBAIAGAQCABgEAgAYBAIAAQQWAwEEAgABBBYDAQQCAAEEFgMBBAIAGAQCABgEAgAYBAIAGAQDABYEPAAOBQoAAgUOBAIFBwABBRIEAQUFAAEFFAQBBQQAAQUUBAEFAwABBRYEAQUCAAEFFgQBBQIAAQUWAwEFAgABBRYDAQUCAAEFAQMUAAEDAQUCAAEFAQMUAAEDAQUCAAEFAQMUAAEDAQUCAAEFFgMBBQIAAQUWAwEFAgABBRYDAQUCAAEFFgMBBQIAAQUBAxQAAQMBBQIAAQUBAxQAAQMBBQIAAQUBAxQAAQMBBQIAAQUWAwEFAgABBRYDAQUCAAEFFgMBBQIAAQUWAwEFAgABBQEDFAABAwEFAgABBQEDFAABAwEFAgABBQEDFAABAwEFAgABBRYDAQUCAAEFFgMBBQIAAQUWAwEFAgABBRYDAQUCAAEFAQMUAAEDAQUCAAEFAQMUAAEDAQUCAAEFAQMUAAEDAQUCAAEFFgMBBQIAAQUWAwEFAgABBRYDAQUCAAEFFgMBBQIAAQUBAxQAAQMBBQIAAQUBAxQAAQMBBQIAAQUBAxQAAQMBBQIAAQUWAwEFAgABBRYDAQUCAAEFFgMBBQIAAQUWAwEFAwAWBSUACAQPAA4ECgASBAcAFAQFABYEBAAWBAMAGAQBABkEAQA2BBYABAQWAAQEFgAEBBYABAQWAAQEFgAeBBYABAQWAAQEFgAEBBYABAQWAAQEFgAeBBYABAQWAAQEFgAEBBYABAQWAAQEFgAeBBYABAQWAAQEFgAEBBYABAQWAAQEFgAeBBYABAQWAAQEFgAEBBYABAQWAAIEAQABBBYAAQQCAAIEFAACBAMAFgQlAAgEDwAOBAoAEgQHABQEBQAWBAQAFgQDABgEAQAZBAEAHAQWAAQEFgAEBBYABAQWAAQEFgAEBBYABAQWAAQEFgAEBBYABAQWAAQEFgAEBBYABAQWAAQEFgAEBBYABAQWAAQEFgAEBBYABAQWAAQEFgAEBBYABAQWAAQEFgAEBBYABAQWAAQEFgAEBBYABAQWAAQEFgAEBBYABAQWAAQEFgAEBBYABAQWAAIEAQABBBYAAQQCAAIEFAACBAMAFgRaAAYEEgAKBA4ADgQLABAECQASBAgAEgT/AP8A/wD/AIsABAQVAAYEEwAIBP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8AagA=";
    private static final String RAFT_RLE = "/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wDsAAQCGgAMAhQAEAIRABICDwAUAg0AFgILAAgCCAAIAgkABwIMAAcCCAAGAg4ABgIHAAYCEAAGAgYABgIQAAYCBgAFAhIABQIGAAUCEgAFAgUABgISAAYCBAAGAhIABgIEAAYCEgAGAgQABgISAAYCBQAFAhIABQIGAAUCEgAFAgYABgIQAAYCBgAGAhAABgIHAAYCDgAGAggABwIMAAcCCQAIAggACAILABYCDQAUAg8AEgIRABACFAAMAhoABAKjAAoCFQAQAhEAEgIPABQCDQAWAgsAGAIJAAsCBAALAgcACQIKAAkCBgAIAgwACAIGAAcCDgAHAgUABwIQAAcCBAAHAhAABwIEAAcCEAAHAgQABgISAAYCBAAGAhIABgIEAAYCEgAGAgQABgISAAYCBAAHAhAABwIEAAcCEAAHAgQABwIQAAcCBQAHAg4ABwIGAAgCDAAIAgYACQIKAAkCBwALAgQACwIJABgCCwAWAg0AFAIPABICEQAQAhUACgKAAAYCGQAMAhQAEAIQABQCDQAWAgsAGAIJABoCCAALAgQACwIHAAkCCgAJAgYACAIMAAgCBQAIAg4ACAIEAAcCEAAHAgQABwIQAAcCAwAIAhAACAICAAcCEgAHAgIABwISAAcCAgAHAhIABwICAAcCEgAHAgIACAIQAAgCAwAHAhAABwIEAAcCEAAHAgQACAIOAAgCBQAIAgwACAIGAAkCCgAJAgcACwIEAAsCCAAaAgkAGAILABYCDQAUAhAAEAIUAAwCGQAGAl8ACAIXAA4CEgASAg8AFAINABYCCwAYAgkAGgIHAAwCBAAMAgYACQIKAAkCBQAJAgwACQIEAAgCDgAIAgQABwIQAAcCAwAIAhAACAICAAgCEAAIAgIABwISAAcCAgAHAhIABwICAAcCEgAHAgIABwISAAcCAgAIAhAACAICAAgCEAAIAgMABwIQAAcCBAAIAg4ACAIEAAkCDAAJAgUACQIKAAkCBgAMAgQADAIHABoCCQAYAgsAFgINABQCDwASAhIADgIXAAgCXgAIAhcADgISABICDwAUAg0AFgILABgCCQAaAgcADAIEBgwCBgAJAgoGCQIFAAkCDAYJAgQACAIOBggCBAAHAhAGBwIDAAgCEAYIAgIACAIQBggCAgAHAhIGBwICAAcCCAYCBwgGBwICAAcCCAYCBwgGBwICAAcCEgYHAgIACAIQBggCAgAIAhAGCAIDAAcCEAYHAgQACAIOBggCBAAJAgwGCQIFAAkCCgYJAgYADAIEBgwCBwAaAgkAGAILABYCDQAUAg8AEgISAA4CFwAIAl8ABgIZAAwCFAAQAhAAFAINABYCCwAYAgkAGgIIABoCBwALAgYGCwIGAAkCCgYJAgUACQIEBgQABAYJAgQACAIDBggAAwYIAgQACAICBgoAAgYIAgMACAIDBgoAAwYIAgIACAICBgUAAgcFAAIGCAICAAgCAgYEAAQHBAACBggCAgAIAgIGBAAEBwQAAgYIAgIACAICBgUAAgcFAAIGCAICAAgCAwYKAAMGCAIDAAgCAgYKAAIGCAIEAAgCAwYIAAMGCAIEAAkCBAYEAAQGCQIFAAkCCgYJAgYACwIGBgsCBwAaAggAGgIJABgCCwAWAg0AFAIQABACFAAMAhkABgKAAAoCFQAQAhEAEgIPABQCDQAWAgsAGAIJAAwCAgYMAgcACgIIBgoCBgAIAgsGAQAIAgYABwIFBgQABAYBAAcCBQAGAgEGAQIDBggAAwYIAgQABwIDBgoAAwYHAgQABwIDBgoAAwYHAgQABwICBgUAAgcFAAIGBwIEAAYCAwYEAAQHBAADBgYCBAAGAgMGBAAEBwQAAwYGAgQABwICBgUAAgcFAAIGBwIEAAcCAwYKAAMGBwIEAAcCAwYKAAMGBwIEAAgCAwYIAAMGCAIFAAcCBQYEAAUGBwIGAAcCDQYIAgYACgIIBgoCBwAMAgIGDAIJABgCCwAWAg0AFAIPABICEQAQAhUACgKjAAQCGgAMAhQAEAIRABICDwAUAg0ACAIGBggCCwAHAgoGBwIJAAcCDAYHAggABgIOBgYCBwAGAgYGBAAGBgYCBgAFAgUGCAAFBgUCBgAFAgQGCgAEBgUCBgAEAgUGCgAFBgQCBQAFAgQGBQACBwUABAYFAgQABAIBAAQGBAAEBwQABAYFAgQABQIEBgQABAcEAAQGBQIEAAUCBAYFAAIHBQAEBgUCBQAEAgUGCgAFBgQCBgAFAgQGCgAEBgUCBgAFAgUGCAAFBgUCBgAGAgYGBAAGBgYCBwAGAg4GBgIIAAcCDAYHAgkABwIKBgcCCwAIAgYGCAINABQCDwASAhEAEAIUAAwCGgAEAuoABAIbAAoCFgADAggGAwITAAICAwYGAAMGAgIRAAICAgYKAAIGAgIPAAICAgYMAAIGAgINAAICAgYOAAIGAgIMAAECAgYQAAIGAQILAAICAQYSAAEGAgIKAAECAgYSAAIGAQIKAAECAQYUAAEGAQIJAAICAQYJAAIHCQABBgICCAACAgEGCAAEBwgAAQYCAggAAgIBBggABAcIAAEGAgIIAAICAQYJAAIHCQABBgICCQABAgEGFAABBgECCgABAgIGEgACBgECCgACAgEGEgABBgICCwABAgIGEAACBgECDAACAgIGDgACBgICDQACAgIGDAACBgICDwACAgIGCgACBgICEQACAgMGBgADBgICEwADAggGAwIWAAoCGwAEAv8AcQAIBhgAAwYGAAMGFQACBgoAAgYTAAIGDAACBhEAAgYOAAIGDwACBhAAAgYOAAEGEgABBg0AAgYSAAIGDAABBhQAAQYMAAEGCQACBwkAAQYMAAEGCAAEBwgAAQYMAAEGCAAEBwgAAQYMAAEGCQACBwkAAQYMAAEGFAABBgwAAgYSAAIGDQABBhIAAQYOAAIGEAACBg8AAgYOAAIGEQACBgwAAgYTAAIGCgACBhUAAwYGAAMGGAAIBv8AswAIBhgAAwYGAAMGFQACBgoAAgYTAAIGDAACBhEAAgYOAAIGDwACBhAAAgYOAAEGEgABBg0AAgYSAAIGDAABBhQAAQYMAAEGFAABBgwAAQYUAAEGDAABBhQAAQYMAAEGFAABBgwAAQYUAAEGDAACBhIAAgYNAAEGEgABBg4AAgYQAAIGDwACBg4AAgYRAAIGDAACBhMAAgYKAAIGFQADBgYAAwYYAAgG/wCzAAgGGAADBgYAAwYVAAIGCgACBhMAAgYMAAIGEQACBg4AAgYPAAIGEAACBg4AAQYSAAEGDQACBhIAAgYMAAEGFAABBgwAAQYUAAEGDAABBhQAAQYMAAEGFAABBgwAAQYUAAEGDAABBhQAAQYMAAIGEgACBg0AAQYSAAEGDgACBhAAAgYPAAIGDgACBhEAAgYMAAIGEwACBgoAAgYVAAMGBgADBhgACAbZAA==";
    private static final String WILD_MOUSE_RLE = "/wD/AAkAAQMEAAEDNgABAwQAAQNQAAICCAAGAgcABAIIAAQCCAAEAggABAIHAAYCCAACAl0ABAIIAAQCCAAEAggABAJEAAQEBgAIBAMACgQCAAEECAABBAIAAQQIAAEEAgABBAgAAQQCAAEECAABBAIAAQQIAAEEAgABBAgAAQQCAAoEAwAIBAYABAQUAAQBBgAIAQMACgECAAoBAgAKAQIACgECAAoBAgAKAQIACgECAAoBAwAIAQYABAEUAAQECQACBAYAAQQDAAIEAwABBAIACgQCAAoEAgAKBAIACgQCAAoEAgAKBAIAAQQDAAIEAwABBAYAAgQIAAYEQAABBAMAAgQDAAEEAgABBAMAAgQDAAEEAgABBAMAAgQDAAEEAgABBAMAAgQDAAEEegABBAgAAQQCAAEECAABBP8A/wD/AP8A/wC+AA==";
    private static final String SS_4D_RLE = "/wD/AP8A/wD/AP8A/wDJAAIBCAACASQAAgEIAAIB5AACAQgAAgEkAAIBCAACAf8A/wD/AIcAAQMKAAEDJAABAwoAAQMkAAEDCgABAyQAAQMKAAEDJAABAwoAAQMkAAEDCgABAyQAAQMKAAEDJAABAwoAAQP/AP8A/wBcAAIJLQAECSwABAkoAAwBGwAGAQMADAEDAAYBEgAGAQMADAEDAAYBEgAGAQMADAEDAAYBIAACCf8A/wD/AAEAAgUuAAIFLgACBS0AAQkCBQEJLAABCQIFAQkrAAIJAgUCCSAAAgEFAAUBAgUFAQUAAgEVAAQBBAAFAQIFBQEEAAQBEwAGAQMABQECBQUBAwAGARIABgEDAAUBAgUFAQMABgEfAAEJAgUBCS0AAgUuAAIF/wD/AP8AMQACCS0ABAksAAQJHgAIAQUABgkFAAgBDwAKAQEADAEBAAoBDgAKAQEADAEBAAoBEAAGAQYABgkGAAYBIAACCf8A/wD/AMEAAgkuAAIJIgACAQkABAkJAAIBEgABAQMAAgEDAAEBAQACAQEAAgkCAQIJAQACAQEAAQEDAAIBAwABAQ4ACgEBAAIBAQACCQIBAgkBAAIBAQAKAR0ABAn/AP8A/wD/AFEAAgkuAAIJLgACCf8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AP8A/wD/AEQA";
    private static final String WATERCOASTERBOAT_RLE = "/wD/AAUAAQMIAAEDhgABAwgAAQPpAAQFCQABBAMAAgUDAAEECgACBQ4AAgUOAAIFDgACBQ4AAgUOAAIFDgACBQ4AAgUKAAEEAwACBQMAAQQKAAIFDQAEBXsABgMIAAoDBQAMAwQADAMEAAwDBAAMAwUACwMEAAwDBAAMAwQADAMEAAwDBAAMAwQADAMEAAwDBAAMAwQADAMEAAwDBAAMAwQADAMEAAwDBAAMAwUACgMHAAgDCgAEAw0AAgIMAAYCCAAKAgUADAIEAAwCBAAMAgQADAICAAEDAgQKAgIEAQMCAAwCBAAMAgQADAIEAAwCBAAMAgQADAIEAAwCBAAMAgIAAQMCBAoCAgQBAwIADAIEAAwCBAAMAgQADAIEAAwCBQAKAgcACAIKAAQCDQACAQwABgEIAAoBBQAMAQQADAEEAAwBBAACAQgAAgEEAAIBCAACAQQADAEEAAwBBAAMAQQAAgEIAAIBBAACAQgAAgEEAAwBBAAMAQQADAEEAAIBCAACAQQAAgEIAAIBBAAMAQQADAEEAAwBBAACAQgAAgEFAAEBCAABAQcACAEKAAQBDQACAQwABgEIAAoBBQACAQMAAgEDAAIBBAABAQQAAgEEAAEBBAABAQQAAgEEAAEBBAABAQoAAQEEAAEBCgABAQQAAQEEAAIBBAABAQQAAQEEAAIBBAABAQQAAQEEAAIBBAABAQQAAQEKAAEBBAABAQoAAQEEAAEBBAACAQQAAQEEAAEBBAACAQQAAQEEAAEBBAACAQQAAQEEAAEBCgABAQQAAQEKAAEBBAABAQQAAgEEAAEBBAABAQQAAgEEAAEBBAABAQQAAgEEAAEBBAACAQgAAgEFAAEBCAABAQcACAEKAAQBDQACAQwABgEIAAoBBQACAQgAAgEEAAEBCgABAQQAAQEKAAEBBAABAQoAAQEEAAEBCgABAQQAAQEKAAEBBAABAQoAAQEEAAEBCgABAQQAAQEKAAEBBAABAQoAAQEEAAEBCgABAQQAAQEKAAEBBAABAQoAAQEEAAEBCgABAQQAAQEKAAEBBAABAQoAAQEEAAEBCgABAQQAAQEKAAEBBAACAQgAAgEFAAEBCAABAQcACAEKAAQBHAAEAQwABAH/ADsACAEKAAQBLQACAQ4AAgH/AP8A+QA=";

    /** Default cart for a coaster profile/gauge. */
    public static CartDesign defaultFor(CoasterType type) {
        // Same as the two-argument form with inverted false, so it shares cache slots with
        // defaultFor(type, false).
        return defaultFor(type, false);
    }

    /** Default cart for a coaster profile/gauge, optionally inverted. */
    public static CartDesign defaultFor(CoasterType type, boolean inverted) {
        // The 2L literal makes the arithmetic long; for example ordinal 5 gives key 10 when
        // upright and 11 when inverted, so no two pairs collide.
        long key = type.ordinal() * 2L + (inverted ? 1 : 0);
        // The cart is built once per key; later calls return that same instance to every caller.
        return CACHE.computeIfAbsent(key, k -> build(type, inverted));
    }

    /** Cached collision box of the default cart for a coaster profile/gauge. */
    public static CartDesign.CollisionBox defaultCollisionBox(CoasterType type, boolean inverted) {
        long key = type.ordinal() * 2L + (inverted ? 1 : 0);
        // Goes through defaultFor, so asking for a box also caches the cart; the box is computed
        // at most once per key after that.
        return BOX_CACHE.computeIfAbsent(key, k -> defaultFor(type, inverted).collisionBox());
    }

    /**
     * Checks run in a fixed order: the inverted flag wins over every style except WATER.
     * WATER_COASTER is a separate style, so an inverted water coaster gets the inverted gondola,
     * while any WATER type ignores the flag.
     */
    private static CartDesign build(CoasterType type, boolean inverted) {
        if (inverted && type.style() != TrackStyle.WATER) return invertedCart();
        TrackStyle style = type.style();
        if (style == TrackStyle.WATER_COASTER) return waterCoasterBoat();
        // RAPIDS maps to the raft, BOAT to the boat, and every other WATER type to the log flume.
        if (style == TrackStyle.WATER)   return type == CoasterType.RAPIDS ? raftCart() : type == CoasterType.BOAT ? boatCart() : flumeCart();
        if (style == TrackStyle.SINGLE_RAIL) return singleRailCart();
        if (style == TrackStyle.WOODEN)  {
            // Gauge ids other than "wide" and "medium", including unknown ones, fall back to the
            // decoded narrow wooden cart.
            return switch (type.gauge().id()) {
                // Arguments are cols, rows, colPitch, rowPitch, side: wide gives 8 × 3 = 24 seats
                // on a grid 31 wide and 28 deep; medium gives 4 × 2 = 8 seats on 27 by 26 (see
                // woodenMinecart).
                case "wide"   -> woodenMinecart("default_wide_wooden",    8, 3, 3, 5, 4);
                case "medium" -> woodenMinecart("default_medium_wooden",  4, 2, 5, 8, 5);
                default       -> woodenNarrow();
            };
        }
        // Reached by every style not handled above; wingCart, wildMouseCart and ss4dCart are never
        // returned here and can only be obtained through all() or byName.
        return switch (type.gauge().id()) {
            case "wide"   -> defaultWide();
            case "medium" -> defaultCarMedium();
            default       -> defaultCarNarrow();
        };
    }

    /** Built-in default cart by its stable {@code name} (e.g. {@code "default_medium"}); null if unknown. */
    public static CartDesign byName(String name) {
        // A null name returns at once without building the index.
        if (name == null) return null;
        // Reads the volatile field once so that the null check and the lookup use the same map.
        Map<String, CartDesign> m = byNameMap;
        if (m == null) {
            m = new HashMap<>();
            // put overwrites on a duplicate name, so a later entry in all() would win; the current
            // thirteen names are all distinct. The procedurally built "default_wide_wooden" and
            // "default_medium_wooden" are not in all(), so byName returns null for them, and
            // results are separate instances from those cached by defaultFor.
            for (CartDesign d : all()) m.put(d.name(), d);
            byNameMap = m;
        }
        return m.get(name);
    }

    /** All built-in default carts. */
    public static List<CartDesign> all() {
        // Decodes every model again on each call and returns thirteen new carts in this fixed
        // order; the list is mutable and belongs to the caller.
        List<CartDesign> out = new ArrayList<>();
        out.add(defaultCarNarrow());
        out.add(defaultCarMedium());
        out.add(defaultWide());
        out.add(woodenNarrow());
        out.add(singleRailCart());
        out.add(flumeCart());
        out.add(boatCart());
        out.add(raftCart());
        out.add(waterCoasterBoat());
        out.add(wingCart());
        out.add(wildMouseCart());
        out.add(ss4dCart());
        out.add(invertedCart());
        return out;
    }

    private static CartDesign defaultCarNarrow() {
        // The grid is 16 × 12 × 22 = 4224 voxels; this product is the length passed to rleUnpack,
        // so the three sizes must match the grid the encoded string describes.
        int sx = 16, sy = 12, sz = 22;
        int[] pal = {
                -5196612, -12960186, -2064356, -15066594, -3617582
        };
        // Decodes the Base64 text to bytes first, then expands the runs into sx * sy * sz voxel
        // bytes.
        byte[] vox = CartDesign.rleUnpack(
                Base64.getDecoder().decode(DEFAULTCARNARROW_RLE),
                sx * sy * sz
        );
        // Two rows of two seats, at z 16 and 9, all with facing 0; the fourth Seat argument is the
        // facing, as in VoxelBuilder.seat.
        List<CartDesign.Seat> seats = List.of(
                new CartDesign.Seat(3, 7, 16, 0), new CartDesign.Seat(8, 7, 16, 0),
                new CartDesign.Seat(8, 7,  9, 0), new CartDesign.Seat(3, 7,  9, 0)
        );
        // The eighth argument sits where VoxelBuilder.build passes forward, and the three floats
        // sit where it passes ox, oy, oz.
        return new CartDesign(
                "default_narrow", sx, sy, sz, pal, vox, seats,
                0, 6.0f, 1.0f, 12.0f,
                CoasterType.DEFAULT,
                false,
                new int[]{-2, -2, -4, -8, -2, -4},
                0,
                null
        );
    }

    /** Medium gauge: 2 rows of 4 seats, all facing forward. */
    private static CartDesign defaultCarMedium() {
        int sx = 23, sy = 12, sz = 22;
        int[] pal = {
                -12960186, -5196612, -2064356, -15066594, -3617582
        };
        byte[] vox = CartDesign.rleUnpack(
                Base64.getDecoder().decode(DEFAULTCARMEDIUM_RLE),
                sx * sy * sz
        );
        List<CartDesign.Seat> seats = List.of(
                new CartDesign.Seat( 4, 7,  9, 0), new CartDesign.Seat( 9, 7,  9, 0),
                new CartDesign.Seat(14, 7,  9, 0), new CartDesign.Seat(19, 7,  9, 0),
                new CartDesign.Seat( 4, 7, 16, 0), new CartDesign.Seat( 9, 7, 16, 0),
                new CartDesign.Seat(14, 7, 16, 0), new CartDesign.Seat(19, 7, 16, 0)
        );
        // Same argument layout as defaultCarNarrow, with the x origin of 12.0 near the centre of
        // the 23-wide grid.
        return new CartDesign("default_medium", sx, sy, sz, pal, vox, seats,
                0, 12.0f, 1.5f, 11.0f, CoasterType.DEFAULT, false, new int[]{-2, -2, -6, -6, -6, -4}, 0, null);
    }

    /** Wide gauge: 3 rows of 8 seats, all facing forward. */
    private static CartDesign defaultWide() {
        // The widest preset: 44 × 12 × 29 = 15312 voxels.
        int sx = 44, sy = 12, sz = 29;
        int[] pal = {
                -12960186, -5196612, -2064356, -15066594, -3617582
        };
        byte[] vox = CartDesign.rleUnpack(
                Base64.getDecoder().decode(DEFAULTWIDE_RLE),
                sx * sy * sz
        );
        // Each row is one voxel higher than the one before it (y 7, 8, 9 at z 9, 16, 23), and the
        // columns repeat every 5 voxels from x 4 to 39.
        List<CartDesign.Seat> seats = List.of(
                new CartDesign.Seat( 4, 7,  9, 0), new CartDesign.Seat( 9, 7,  9, 0),
                new CartDesign.Seat(14, 7,  9, 0), new CartDesign.Seat(19, 7,  9, 0),
                new CartDesign.Seat(24, 7,  9, 0), new CartDesign.Seat(29, 7,  9, 0),
                new CartDesign.Seat(34, 7,  9, 0), new CartDesign.Seat(39, 7,  9, 0),
                new CartDesign.Seat( 4, 8, 16, 0), new CartDesign.Seat( 9, 8, 16, 0),
                new CartDesign.Seat(14, 8, 16, 0), new CartDesign.Seat(19, 8, 16, 0),
                new CartDesign.Seat(24, 8, 16, 0), new CartDesign.Seat(29, 8, 16, 0),
                new CartDesign.Seat(34, 8, 16, 0), new CartDesign.Seat(39, 8, 16, 0),
                new CartDesign.Seat( 4, 9, 23, 0), new CartDesign.Seat( 9, 9, 23, 0),
                new CartDesign.Seat(14, 9, 23, 0), new CartDesign.Seat(19, 9, 23, 0),
                new CartDesign.Seat(24, 9, 23, 0), new CartDesign.Seat(29, 9, 23, 0),
                new CartDesign.Seat(34, 9, 23, 0), new CartDesign.Seat(39, 9, 23, 0)
        );
        return new CartDesign("default_wide", sx, sy, sz, pal, vox, seats,
                0, 22.0f, 0.5f, 14.5f, CoasterType.DEFAULT, false, new int[]{-2, -2, -8, -2, -6, -4}, 0, null);
    }

    private static CartDesign woodenNarrow() {
        // This decoded model is what WOODEN coasters get when the gauge is neither wide nor
        // medium; its palette is not built through VoxelBuilder.col.
        int sx = 18, sy = 13, sz = 27;
        int[] pal = {
                1253079874, -8498648, -9812960, -14276564, -15461096,
                -11117983, -4288978
        };
        byte[] vox = CartDesign.rleUnpack(
                Base64.getDecoder().decode(WOODENNARROW_RLE),
                sx * sy * sz
        );
        // Two rows of two seats, x 6 and 11, at z 18 and 12, all with facing 0.
        List<CartDesign.Seat> seats = List.of(
                new CartDesign.Seat( 6, 7, 18, 0), new CartDesign.Seat( 6, 7, 12, 0),
                new CartDesign.Seat(11, 7, 18, 0), new CartDesign.Seat(11, 7, 12, 0)
        );
        // Named "wooden_car", not after a gauge, which is the key byName uses for it.
        return new CartDesign("wooden_car", sx, sy, sz, pal, vox, seats, 0, 9.0f, 1.5f, 13.5f, CoasterType.DEFAULT, false, new int[]{0, 0, -4, -6, -4, -2}, 0, null);
    }

    private static CartDesign singleRailCart() {
        // A narrow, tall grid (9 × 15 × 20) carrying a single seat at x 4, the middle column of
        // nine.
        int sx = 9, sy = 15, sz = 20;
        int[] pal = {
                -4188118, -2579162, -14797458, -9736328, -14473684,
                -15461354, -3222824
        };
        byte[] vox = CartDesign.rleUnpack(
                Base64.getDecoder().decode(SINGLERAILCART_RLE),
                sx * sy * sz
        );
        List<CartDesign.Seat> seats = List.of(
                new CartDesign.Seat(4, 9, 11, 0)
        );
        return new CartDesign("single_rail_car", sx, sy, sz, pal, vox, seats, 0, 4.5f, 2.0f, 10.0f, CoasterType.DEFAULT, false, new int[]{0, 0, -2, -4, -4, -4}, 0, null);
    }

    private static CartDesign wingCart() {
        // Shares its 48 × 17 × 26 grid and its first eight palette entries with ss4dCart, but
        // decodes a different voxel string.
        int sx = 48, sy = 17, sz = 26;
        int[] pal = {
                -14342098, -3399134, -4801854, -11117982, -15461354,
                -1874157360, -14013392, -657931
        };
        byte[] vox = CartDesign.rleUnpack(
                Base64.getDecoder().decode(WINGCART_RLE),
                sx * sy * sz
        );
        // Seats form two mirrored pairs: 8 + 39 and 13 + 34 both equal 47, so they sit
        // symmetrically about x 23.5 in the 48-wide grid.
        List<CartDesign.Seat> seats = List.of(
                new CartDesign.Seat( 8, 6, 14, 0), new CartDesign.Seat(13, 6, 14, 0),
                new CartDesign.Seat(39, 6, 14, 0), new CartDesign.Seat(34, 6, 14, 0)
        );
        return new CartDesign("wing_car", sx, sy, sz, pal, vox, seats, 0, 24.0f, 1.0f, 17.0f, CoasterType.DEFAULT, false, new int[]{-2, -2, -4, -6, -4, -4}, 0, null);
    }

    private static CartDesign invertedCart() {
        // Unlike the other presets, the grid is taller (sy 26) than it is deep (sz 15); its four
        // seats line up along x at z 5, listed in the order 9, 14, 4, 19.
        int sx = 24, sy = 26, sz = 15;
        int[] pal = {
                -4184024, -13354945, -14803422, -9802122, -2171170
        };
        byte[] vox = CartDesign.rleUnpack(
                Base64.getDecoder().decode(INVERTEDCART_RLE),
                sx * sy * sz
        );
        List<CartDesign.Seat> seats = List.of(
                new CartDesign.Seat( 9,  9,  5, 0),
                new CartDesign.Seat(14,  9,  5, 0),
                new CartDesign.Seat( 4,  9,  5, 0),
                new CartDesign.Seat(19,  9,  5, 0)
        );
        // The y origin of 24.5 lies near the top of the 26-high grid, while every other preset
        // keeps it near the bottom.
        return new CartDesign("inverted_gondola", sx, sy, sz, pal, vox, seats, 0, 12.0f, 24.5f, 8.0f,
                CoasterType.DEFAULT, false, new int[]{0, 0, -2, -2, -10, -8}, 0, null);
    }

    private static CartDesign flumeCart() {
        // A long, narrow grid (45 deep) with its seats in single file.
        int sx = 14, sy = 14, sz = 45;
        int[] pal = {
                -8760784, -11192800, -9746650, -6525890, -7707072,
                -12895422, -5359060
        };
        byte[] vox = CartDesign.rleUnpack(
                Base64.getDecoder().decode(FLUMECART_RLE),
                sx * sy * sz
        );
        // All four seats share x 8 and are spaced 6 voxels apart along z (7, 13, 19, 25).
        List<CartDesign.Seat> seats = List.of(
                new CartDesign.Seat(8, 8,  7, 0),
                new CartDesign.Seat(8, 8, 13, 0),
                new CartDesign.Seat(8, 8, 19, 0),
                new CartDesign.Seat(8, 8, 25, 0)
        );
        return new CartDesign("log_flume", sx, sy, sz, pal, vox, seats, 0, 8.5f, 6.5f, 17.5f,
                CoasterType.DEFAULT, false, new int[]{-2, -2, -2, -4, -2, -2}, 0, null);
    }

    private static CartDesign boatCart() {
        // Grid of 26 × 22 × 47 = 26884 voxels, the largest of the decoded presets.
        int sx = 26, sy = 22, sz = 47;
        int[] pal = {
                -14720076, -1183243, -6643287, -1543649, -15582618,
                -6643544, -12893880, -2008042276
        };
        byte[] vox = CartDesign.rleUnpack(
                Base64.getDecoder().decode(BOATCART_RLE),
                sx * sy * sz
        );
        // Twenty seats fill a 4 × 5 grid (x 5, 10, 15, 20 by z 15, 22, 29, 36, 43) but are listed
        // in mixed order; the cart receives them in exactly this list order.
        List<CartDesign.Seat> seats = List.of(
                new CartDesign.Seat(20,  6, 43, 0),
                new CartDesign.Seat(15,  6, 43, 0),
                new CartDesign.Seat(10,  6, 43, 0),
                new CartDesign.Seat( 5,  6, 43, 0),
                new CartDesign.Seat( 5,  6, 36, 0),
                new CartDesign.Seat( 5,  6, 29, 0),
                new CartDesign.Seat( 5,  6, 22, 0),
                new CartDesign.Seat( 5,  6, 15, 0),
                new CartDesign.Seat(10,  6, 36, 0),
                new CartDesign.Seat(20,  6, 36, 0),
                new CartDesign.Seat(15,  6, 36, 0),
                new CartDesign.Seat(10,  6, 29, 0),
                new CartDesign.Seat(15,  6, 29, 0),
                new CartDesign.Seat(20,  6, 29, 0),
                new CartDesign.Seat(10,  6, 22, 0),
                new CartDesign.Seat(15,  6, 22, 0),
                new CartDesign.Seat(20,  6, 22, 0),
                new CartDesign.Seat(10,  6, 15, 0),
                new CartDesign.Seat(15,  6, 15, 0),
                new CartDesign.Seat(20,  6, 15, 0)
        );
        return new CartDesign("boat", sx, sy, sz, pal, vox, seats, 0, 13.0f, 4.0f, 24.0f,
                CoasterType.DEFAULT, false, new int[]{-2, -2, 0, -4, -2, -2}, 0, null);
    }

    private static CartDesign raftCart() {
        // Square footprint, 34 by 34, with origin values of 17.0 on x and z, half of each side.
        int sx = 34, sy = 15, sz = 34;
        int[] pal = {
                -14671321, -15263718, -1658847, -603325, -12828859,
                -14782540, -9012606, -4604475, -3694244
        };
        byte[] vox = CartDesign.rleUnpack(
                Base64.getDecoder().decode(RAFT_RLE),
                sx * sy * sz
        );
        // Two seats stand on each side of the square, each side with its own facing (x 23 → 1, z
        // 23 → 0, x 10 → 3, z 10 → 2); the pairs mirror about 16.5, since 10 + 23 and 14 + 19 both
        // equal 33.
        List<CartDesign.Seat> seats = List.of(
                new CartDesign.Seat(23, 11, 19, 1),
                new CartDesign.Seat(23, 11, 14, 1),
                new CartDesign.Seat(19, 11, 23, 0),
                new CartDesign.Seat(14, 11, 23, 0),
                new CartDesign.Seat(10, 11, 14, 3),
                new CartDesign.Seat(10, 11, 19, 3),
                new CartDesign.Seat(19, 11,  10, 2),
                new CartDesign.Seat(14, 11,  10, 2)
        );
        return new CartDesign("rapids_raft", sx, sy, sz, pal, vox, seats, 0, 17.0f, 6.0f, 17.0f, CoasterType.DEFAULT, false, new int[]{-2, -2, -2, -6, -2, -2}, 0, null);
    }

    private static CartDesign wildMouseCart() {
        // Grid of 12 × 20 × 13, with a four-entry palette.
        int sx = 12, sy = 20, sz = 13;
        int[] pal = { -1, -15198184, -5592406, -2561280 };
        byte[] vox = CartDesign.rleUnpack(
                Base64.getDecoder().decode(WILD_MOUSE_RLE),
                sx * sy * sz
        );
        // Front pair at z 5 with facing 0; rear pair at z 8 with facing 2.
        List<CartDesign.Seat> seats = List.of(
                new CartDesign.Seat( 3, 9,  5, 0),
                new CartDesign.Seat( 8, 9,  5, 0),
                new CartDesign.Seat( 8, 9,  8, 2),
                new CartDesign.Seat( 3, 9,  8, 2)
        );
        // The only preset with a bearing on axis Y; the last constructor argument carries this
        // list, and presets without bearings pass null.
        List<CartDesign.Bearing> bearings = List.of(
                new CartDesign.Bearing(5, 6, 6, 2, false, CartDesign.Axis.Y)
        );
        return new CartDesign("wild_mouse", sx, sy, sz, pal, vox, seats, 0, 6.0f, 2.5f, 6.0f, CoasterType.DEFAULT, false, new int[]{0, 0, -6, -2, -2, -2}, 0, bearings);
    }

    private static CartDesign ss4dCart() {
        // Same dimensions and first eight palette entries as wingCart, plus a ninth entry.
        int sx = 48, sy = 17, sz = 26;
        int[] pal = {
                -14342098, -3399134, -4801854, -11117982, -15461354,
                -1874157360, -14013392, -657931, -10223446
        };
        byte[] vox = CartDesign.rleUnpack(
                Base64.getDecoder().decode(SS_4D_RLE),
                sx * sy * sz
        );
        // Mirrored about x 23.5 like wingCart (9 + 38 = 14 + 33 = 47), but placed at z 17 instead
        // of 14.
        List<CartDesign.Seat> seats = List.of(
                new CartDesign.Seat(14,  6, 17, 0),
                new CartDesign.Seat( 9,  6, 17, 0),
                new CartDesign.Seat(33,  6, 17, 0),
                new CartDesign.Seat(38,  6, 17, 0)
        );
        // The two bearings also mirror about x 23.5 (17 + 30 = 47) and differ only in x and the
        // boolean flag.
        List<CartDesign.Bearing> bearings = List.of(
                new CartDesign.Bearing(17, 5, 18, 2, true,  CartDesign.Axis.X),
                new CartDesign.Bearing(30, 5, 18, 2, false, CartDesign.Axis.X)
        );
        return new CartDesign("ss_4d", sx, sy, sz, pal, vox, seats, 0, 24.0f, 1.0f, 17.0f, CoasterType.DEFAULT, false, new int[]{-2, -2, -4, -6, -4, -4}, 0, bearings);
    }

    /**
     * Draws a wooden cart from parameters rather than decoding one: the grid size follows from the
     * seat layout, boxes are painted in order so that later boxes overwrite earlier ones, and
     * placeGrid then adds the seats.
     */
    private static CartDesign woodenMinecart(String name, int cols, int rows, int colPitch, int rowPitch, int side) {
        // Nine voxels of depth are reserved in front of the first seat row and behind the last
        // one.
        final int frontPad = 9, backPad = 9;
        int seatSpanX = (cols - 1) * colPitch, seatSpanZ = (rows - 1) * rowPitch;
        // For wide (8 cols, pitch 3, side 4): seatSpanX = 21, so sx = 21 + 8 + 2 = 31; seatSpanZ =
        // 2 × 5 = 10, so sz = 10 + 18 = 28. Height is fixed at 13.
        int sx = seatSpanX + 2 * side + 2, sz = seatSpanZ + frontPad + backPad, sy = 13;
        VoxelBuilder b = new VoxelBuilder(sx, sy, sz);
        // Only the y origin changes; x and z stay at the grid centre set by the VoxelBuilder
        // constructor.
        b.oy = 2.0f;

        // Each col call appends to the palette and returns its 1-based index, so these seven names
        // become indexes 1 to 7 in declaration order; entries two to seven equal woodenNarrow's
        // palette values.
        int plankLt = b.col(-5211326), plankDk = b.col(-8498648);
        int floorWd = b.col(-9812960), band    = b.col(-14276564);
        int blackMt = b.col(-15461096), iron    = b.col(-11117983);
        int brass   = b.col(-4288978);

        // Integer division: 31 gives cx 15 for wide, 27 gives cx 13 for medium.
        int cx = sx / 2;
        // With floorY 5, wallTop is 10 and rim is 11, one below the top row (12) of the 13-high
        // grid.
        final int floorY = 5, wallTop = floorY + 5, rim = wallTop + 1;
        // headZ is 5 and seatZ0 is 9 for every size; rearZ depends on depth, for example 28 − 6 =
        // 22 for wide.
        final int headZ = frontPad - 4, rearZ = sz - 6, seatZ0 = headZ + 4, rail = 3;

        // Two iron strips two voxels wide at cx − 4..cx − 3 and cx + 3..cx + 4 (x 11–12 and 18–19
        // for wide), running the full body length at y 3–4.
        b.box(cx - rail - 1, cx - rail,     3, 4, headZ, rearZ, iron);
        b.box(cx + rail,     cx + rail + 1, 3, 4, headZ, rearZ, iron);
        // A full-width iron layer at y 4, then the floor one layer above it at y 5.
        b.box(1, sx - 2, 4, 4, headZ, rearZ, iron);
        b.box(1, sx - 2, floorY, floorY, headZ, rearZ, floorWd);
        // x steps through cx − 3, cx and cx + 3, painting three darker strips over the floor layer
        // just drawn.
        for (int x = cx - rail; x <= cx + rail; x += rail) b.box(x, x, floorY, floorY, headZ, rearZ, plankDk);

        // Two stations along z, headZ + 3 and rearZ − 3 (8 and 19 for wide); at each, overlapping
        // boxes give a stepped outline 5 high by 3 deep and 3 high by 5 deep on both sides, with a
        // brass column on each outer face.
        for (int zc : new int[]{headZ + 3, rearZ - 3}) {
            b.box(cx - rail - 1, cx - rail,     0, 4, zc - 1, zc + 1, blackMt);
            b.box(cx - rail - 1, cx - rail,     1, 3, zc - 2, zc + 2, blackMt);
            b.box(cx - rail - 1, cx - rail - 1, 1, 3, zc - 1, zc + 1, brass);
            b.box(cx + rail,     cx + rail + 1, 0, 4, zc - 1, zc + 1, blackMt);
            b.box(cx + rail,     cx + rail + 1, 1, 3, zc - 2, zc + 2, blackMt);
            b.box(cx + rail + 1, cx + rail + 1, 1, 3, zc - 1, zc + 1, brass);
            // Drawn last in the loop, so this iron bar overwrites the inner black columns at x cx
            // − 3 and cx + 3 where they overlap at y 1–2.
            b.box(cx - rail, cx + rail, 1, 2, zc, zc, iron);
        }

        // Even rows use the light plank and odd rows the dark one, so y 6 to 10 alternate light,
        // dark, light, dark, light across both side walls and the rear wall.
        for (int y = floorY + 1; y <= wallTop; y++) {
            int shade = (y % 2 == 0) ? plankLt : plankDk;
            b.box(1, 1, y, y, headZ, rearZ, shade);
            b.box(sx - 2, sx - 2, y, y, headZ, rearZ, shade);
            b.box(2, sx - 3, y, y, rearZ, rearZ, shade);
        }
        // Bands at y (6 + 10) / 2 = 8, which overwrites a plank row, and at rim 11, a new layer
        // above the walls.
        for (int y : new int[]{(floorY + 1 + wallTop) / 2, rim}) {
            b.box(1, 1, y, y, headZ, rearZ, band);
            b.box(sx - 2, sx - 2, y, y, headZ, rearZ, band);
            b.box(2, sx - 3, y, y, rearZ, rearZ, band);
        }
        // Only the rim band reaches the outermost columns x 0 and sx − 1, making it one voxel
        // wider on each side than the walls.
        b.box(0, 0, rim, rim, headZ, rearZ, band);
        b.box(sx - 1, sx - 1, rim, rim, headZ, rearZ, band);
        // Four corner posts at x 1 and sx − 2 by z headZ and rearZ run from the floor up to the
        // rim, each topped with brass.
        for (int cxp : new int[]{1, sx - 2}) {
            for (int cz : new int[]{headZ, rearZ}) {
                b.box(cxp, cxp, floorY, rim, cz, cz, band);
                b.box(cxp, cxp, rim,   rim,  cz, cz, brass);
            }
        }
        // The front wall at headZ is entirely band colour from floor to rim, with a brass strip at
        // wallTop one voxel in from each side.
        b.box(2, sx - 3, floorY, rim, headZ, headZ, band);
        b.box(3, sx - 4, wallTop, wallTop, headZ, headZ, brass);

        // Iron blocks at z 2–3 in front and rearZ + 2..rearZ + 3 behind, then a black block with a
        // brass top centred on cx at the two outermost z slices (0–1 and sz − 2..sz − 1).
        b.box(cx - rail - 1, cx + rail + 1, 3, 5, headZ - 3, headZ - 2, iron);
        b.box(cx - 1, cx + 1, 3, 5, 0, 1, blackMt);
        b.box(cx, cx, 5, 6, 0, 1, brass);
        b.box(cx - rail - 1, cx + rail + 1, 3, 5, rearZ + 2, rearZ + 3, iron);
        b.box(cx - 1, cx + 1, 3, 5, sz - 2, sz - 1, blackMt);
        b.box(cx, cx, 5, 6, sz - 2, sz - 1, brass);

        // Each bar sits two voxels ahead of its seat row: for wide, rows at z 9, 14 and 19 get
        // bars at 7, 12 and 17, at y 9 across the body with ends dropping to y 8.
        for (int r = 0; r < rows; r++) {
            int z = seatZ0 + r * rowPitch - 2;
            b.box(2, sx - 3, wallTop - 1, wallTop - 1, z, z, blackMt);
            b.box(2, 2, wallTop - 2, wallTop - 1, z, z, blackMt);
            b.box(sx - 3, sx - 3, wallTop - 2, wallTop - 1, z, z, blackMt);
        }

        // Drawn on the outer column x 0 ahead of the front wall; the three calls after the rim
        // strip leave y 8 brass, y 9 band and y 10 brass at z headZ − 3.
        b.box(0, 0, rim, rim, headZ - 3, headZ - 1, brass);
        b.box(0, 0, 8, 10, headZ - 3, headZ - 3, band);
        b.box(0, 0, 10, 10, headZ - 3, headZ - 3, brass);
        b.box(0, 0, 8, 8, headZ - 3, headZ - 3, brass);

        // Seat height is fixed at y 8, below the seat bars at wallTop − 1.
        placeGrid(b, cols, rows, colPitch, rowPitch, cx, seatZ0, 8);
        // Forward 0, the same value every decoded preset passes except the water coaster boat.
        return b.build(name, 0);
    }

    private static CartDesign waterCoasterBoat() {
        // Grid of 16 × 11 × 25, with eight seats in two columns.
        int sx = 16, sy = 11, sz = 25;
        int[] pal = {
                -52736, -1651200, -15658735, -5592406, -12566464
        };
        byte[] vox = CartDesign.rleUnpack(
                Base64.getDecoder().decode(WATERCOASTERBOAT_RLE),
                sx * sy * sz
        );
        // Columns at x 5 and 10, rows at z 19, 14, 9 and 4, all with facing 0.
        List<CartDesign.Seat> seats = List.of(
                new CartDesign.Seat( 5, 6, 19, 0), new CartDesign.Seat(10, 6, 19, 0),
                new CartDesign.Seat( 5, 6, 14, 0), new CartDesign.Seat(10, 6, 14, 0),
                new CartDesign.Seat(10, 6,  9, 0), new CartDesign.Seat( 5, 6,  9, 0),
                new CartDesign.Seat( 5, 6,  4, 0), new CartDesign.Seat(10, 6,  4, 0)
        );
        // The only preset that passes 2 in the position VoxelBuilder.build fills with forward, and
        // the only one whose y origin is 0.0.
        return new CartDesign("water_coaster", sx, sy, sz, pal, vox, seats, 2, 8.0f, 0.0f, 12.5f, CoasterType.DEFAULT, false, new int[]{-4, -4, -4, -4, -2, -2}, 0, null);
    }

    private static void placeGrid(VoxelBuilder b, int cols, int rows, int colPitch, int rowPitch, int cx, int zStart, int seatRow) {
        // Centres the columns on cx: for wide, 15 − 21 / 2 = 5, giving x 5, 8, …, 26; when the
        // span is odd, integer division moves the grid half a voxel toward lower x.
        int x0 = cx - ((cols - 1) * colPitch) / 2;
        // Adds seats row by row, front row first, and every seat goes through VoxelBuilder.seat,
        // so coordinates are clamped into the grid.
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                b.seat(x0 + c * colPitch, seatRow, zStart + r * rowPitch);
    }

    /** Builds a cart model box by box, collecting its palette and seats. */
    private static final class VoxelBuilder {
        /**
         * Fixed grid size; voxels and seat coordinates are always kept inside it.
         */
        final int sx, sy, sz;
        /**
         * Index is (y * sz + z) * sx + x: x varies fastest, then z, then y. Voxels never painted
         * stay 0, an index col never returns.
         */
        final byte[] voxels;
        /**
         * Palette entry i is referred to by voxel value i + 1.
         */
        final List<Integer> pal = new ArrayList<>();
        final List<CartDesign.Seat> seats = new ArrayList<>();
        /**
         * Start at the centre of x and z with y 0; callers may change them before build.
         */
        float ox, oy, oz;
        VoxelBuilder(int sx, int sy, int sz) {
            this.sx = sx; this.sy = sy; this.sz = sz;
            this.voxels = new byte[sx * sy * sz];
            this.ox = sx * 0.5f; this.oy = 0.0f; this.oz = sz * 0.5f;
        }
        /**
         * Each call adds a new entry even if the colour repeats, and the returned index must be
         * the one passed to box.
         */
        int col(int argb) { pal.add(argb); return pal.size(); }
        /**
         * Bounds are inclusive and clamped to the grid, so any part outside is dropped silently
         * and an inverted range paints nothing; each call overwrites earlier values, and the
         * (byte) cast keeps only the low 8 bits of idx.
         */
        void box(int x0, int x1, int y0, int y1, int z0, int z1, int idx) {
            for (int y = Math.max(0, y0); y <= Math.min(sy - 1, y1); y++)
                for (int z = Math.max(0, z0); z <= Math.min(sz - 1, z1); z++)
                    for (int x = Math.max(0, x0); x <= Math.min(sx - 1, x1); x++)
                        voxels[(y * sz + z) * sx + x] = (byte) idx;
        }
        void seat(int x, int y, int z) { seat(x, y, z, 0); }
        /**
         * Clamps each coordinate separately: with sx 31, x −2 becomes 0 and x 40 becomes 30.
         */
        void seat(int x, int y, int z, int facing) { seats.add(new CartDesign.Seat(clamp(x, sx), clamp(y, sy), clamp(z, sz), facing)); }
        /**
         * Copies the palette into an int array but hands over its own voxels array and seats list,
         * so the builder should not be reused after build.
         */
        CartDesign build(String name, int forward) {
            int[] p = new int[pal.size()];
            for (int i = 0; i < p.length; i++) p[i] = pal.get(i);
            return new CartDesign(name, sx, sy, sz, p, voxels, seats, forward, ox, oy, oz, CoasterType.DEFAULT, false);
        }
    }
    /**
     * Limits value to the range 0 to size − 1.
     */
    private static int clamp(int value, int size) { return Math.max(0, Math.min(size - 1, value)); }
}

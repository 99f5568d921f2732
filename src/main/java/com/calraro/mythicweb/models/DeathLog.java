/*
 * The columns of one death-log row, with the timestamp as text.
 */
package com.calraro.mythicweb.models;

public record DeathLog(String uuid, String cause, String world, double x, double y, double z, String timestamp) {
}

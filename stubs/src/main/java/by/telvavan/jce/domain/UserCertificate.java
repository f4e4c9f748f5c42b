/*
 * Stand-in for the signing layer's certificate owner (by.telvavan.jce, over a hardware-bound
 * crypto provider that can't be had here): the owner as read from the signing certificate.
 */
package by.telvavan.jce.domain;

import lombok.Value;

@Value
public class UserCertificate {
	String subject;
}

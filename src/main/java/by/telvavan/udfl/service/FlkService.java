/*
 * Contract for validating a pack's file name, and its JSON bytes together with a user certificate,
 * failing with FlkExeption.
 */
package by.telvavan.udfl.service;

import by.telvavan.jce.domain.UserCertificate;
import by.telvavan.udfl.exeption.FlkExeption;

public interface FlkService {
    void validatingPackName(String fileName) throws FlkExeption;
    void validatingPack(String fileName, byte[] packContentJson, UserCertificate userCertificate) throws FlkExeption;
}

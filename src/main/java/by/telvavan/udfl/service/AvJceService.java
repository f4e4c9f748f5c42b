/*
 * Contract for opening a key container by alias and password, signing bytes as CMS, and fetching
 * the user certificate.
 */
package by.telvavan.udfl.service;

import by.telvavan.jce.domain.UserCertificate;
import by.telvavan.udfl.exeption.AgentExeption;

public interface AvJceService {
    void init(String alias, String password) throws AgentExeption;
    byte[] signDoc(byte[] data, boolean detached) throws AgentExeption;
    UserCertificate getUserCertificate() throws AgentExeption;
}

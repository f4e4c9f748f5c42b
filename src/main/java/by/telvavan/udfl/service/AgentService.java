/*
 * Entry point that runs one agent action chosen by method name.
 */
package by.telvavan.udfl.service;

import by.telvavan.udfl.exeption.AgentExeption;

public interface AgentService {
    void processing(String method, String option) throws AgentExeption;
}

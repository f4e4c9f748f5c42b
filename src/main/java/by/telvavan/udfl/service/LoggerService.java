/*
 * Contract for writing text under a file name, plus a close call.
 */
package by.telvavan.udfl.service;

public interface LoggerService {
    void write(String fileName, String text);
    void close();
}

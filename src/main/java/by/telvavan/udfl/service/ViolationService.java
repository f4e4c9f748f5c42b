/*
 * Empty Spring-bean methods whose only effect comes from @Validated: calls through the bean proxy
 * validate the @Valid wrapper, agent or agent-info argument and throw on constraint violations.
 */
package by.telvavan.udfl.service;

import by.telvavan.udfl.model.PckWrapper;
import by.telvavan.udfl.model.Pckagent;
import by.telvavan.udfl.model.Pckagentinfo;

import javax.validation.Valid;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class ViolationService {

    public void violation(@Valid PckWrapper pck) {

    }

    public void violation(@Valid Pckagent pckagent) {

    }

    public void violation(@Valid Pckagentinfo pckagentinfo ) {

    }
}

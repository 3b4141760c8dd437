package com.calvilia.triplestore.askparser;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** Test suite for the ASK query parser
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ AskTester.class })
public class AllAskTests { }

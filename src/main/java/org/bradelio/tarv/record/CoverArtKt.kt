package org.bradelio.tarv.record

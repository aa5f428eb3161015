package com.beltalia.emismobile.carerecord.careplan.edit

[playlist]
NumberOfEntries=1
File1=http://localhost:18765/stream
Title1=Stand-in Station
Length1=-1
Version=2

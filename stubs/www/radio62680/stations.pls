[playlist]
NumberOfEntries=2
File1=http://radio6.example.com:8000/stream
Title1=Business Report Radio
Length1=-1
File2=http://radio7.example.com:8000/stream
Title2=Night Shift Radio
Length2=-1
Version=2
